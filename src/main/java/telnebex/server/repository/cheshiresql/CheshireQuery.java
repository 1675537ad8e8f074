/*
 * Translates one Cheshire query string during construction. The word list maps to a fixed result,
 * and anything else is scanned and parsed. A failure leaves a message in error instead of
 * propagating.
 */
package telnebex.server.repository.cheshiresql;

import java_cup.runtime.Symbol;

public class CheshireQuery {

    private String result;
    private String cheshireQuery;
    private String error;

    public CheshireQuery(String cheshire_query) {

        cheshireQuery = cheshire_query;
        error = null;

        // This match is case-insensitive and skips parsing. A null query throws here, outside the
        // try.
        if (cheshire_query.equalsIgnoreCase("list")) {
            result = "GET Dataset";
        } else {
            try {
                CheshireQueryParser parser = new CheshireQueryParser(new CheshireQueryScanner(cheshire_query));
                Symbol queryResult = parser.parse();
                result = queryResult != null ? (String) queryResult.value : null;
                // Parser output that begins with error: is rethrown so the catch below records it.
                // The result field still keeps that text.
                if (result != null && result.startsWith("error:")) {
                    throw new Exception(result.trim());
                }
            } catch (Exception e) {
                String msg = e.getMessage();
                error = msg != null ? msg : "Errror parsing Cheshire query \"" + cheshire_query + "\"";
            }
        }
    }

    public String getResult() {
        return result;
    }

    public String getError() {
        return error;
    }

    @Override
    public String toString() {
        return error != null ? error : result;
    }
}
