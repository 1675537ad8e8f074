package telnebex.server.analysis;

public abstract class MultipleRegression extends StatOp {
    // mandatory
    String _dependent,_independent;
    // optional
    String _method;
    String _missing;
    String _pin;
    String _pout;
    /**
     * Return the value of the *dependent* parameter
     */
    @Override
    public String get_dependent() {return _dependent;}

    /**
     * Set the value of the *dependent* parameter
     */
    @Override
    public void set_dependent(String dependent) {_dependent=dependent;}

    /**
     * Return the value of the *independent* parameter
     */
    @Override
    public String get_independent() {return _independent;}


    /**
     * Set the value of the *independent* parameter
     */
    @Override
    public void set_independent(String independent) {_independent=independent;}

    /**
     * Return the value of the *method* parameter
     */
    public String get_method() {return _method;}

    /**
     * Set the value of the *method* parameter
     */
    public void set_method(String method) {_method=method;}

    /**
     * Return the value of the *missing* parameter
     */
    public String get_missing() {return _missing;}

    /**
     * Set the value of the *missing* parameter
     */
    public void set_missing(String missing) {_missing=missing;}

    /**
     * Return the value of the *pin* parameter
     */
    public String get_pin() {return _pin;}

    /**
     * Return the value of the *pin* parameter as a number, NaN if not numeric
     */
    public double getPin() {
        try {
            return Double.parseDouble(_pin);
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    /**
     * Set the value of the *pin* parameter
     */
    public void set_pin(String pin) {_pin=pin;}

    /**
     * Return the value of the *pout* parameter
     */
    public String get_pout() {return _pout;}

    /**
     * Return the value of the *pout* parameter as a number, NaN if not numeric
     */
    public double getPout() {
        try {
            return Double.parseDouble(_pout);
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    /**
     * Set the value of the *pout* parameter
     */
    public void set_pout(String pout) {_pout=pout;}


}
