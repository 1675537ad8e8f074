/*
 * Adds the details flag to StatOp; the String setter gives true only for "true" in any case.
 */
package telnebex.server.analysis;

public abstract class Varlist extends StatOp { 

	/*
	*  The details parameter
	*
	*/
	Boolean _details;

	public boolean get_details(){
		return _details.booleanValue();
	}

	public void set_details(Boolean details){
		_details = details;
	}

	public void set_details(String details){
		_details = new Boolean(details);
	}

}
