package engines;

import java.io.File;
import java.io.FileWriter;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stands in for Matching, the native program that joins two .NSDstat data files by key variables
 * and that can't be had (bin/linux/Matching runs this class). It reads the &lt;MatchParams&gt; script
 * on stdin, exits with 1 when the active or the external data file can't be read, and else writes
 * the output data file (OutputDataset); it holds the names of the selected variables, no data.
 */
public class Matching {

    public static void main(String[] args) throws Exception {
        Element params = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(System.in).getDocumentElement();
        String[] inputs = {"ActiveDataset", "ExternalDataset"};
        for (int i = 0; i < inputs.length; i++) {
            String name = ((Element) params.getElementsByTagName(inputs[i]).item(0)).getAttribute("Name");
            if (!new File(name).canRead()) {
                System.err.println("Cannot read " + name);
                System.exit(1);
            }
        }
        FileWriter out = new FileWriter(((Element) params.getElementsByTagName("OutputDataset").item(0)).getAttribute("Name"));
        NodeList vars = ((Element) params.getElementsByTagName("SelectedVars").item(0)).getElementsByTagName("VarName");
        for (int i = 0; i < vars.getLength(); i++)
            out.write(((Element) vars.item(i)).getAttribute("Name") + "\n");
        out.close();
    }
}
