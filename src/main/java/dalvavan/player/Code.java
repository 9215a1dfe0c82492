package dalvavan.player;

/**
 * Represents a fragment of compiled UIE code.
 * 
 * A Code object knows where its code starts and how many parameters and
 * temporary storage locations it requires; the parameter values themselves
 * are kept inside an {@link Application Application} object.
 * 
 * <p> Please note that Code objects are <em>never</em> modified - the methods 
 * that specify parameters (e.g. {@link #setParameter setParameter}, {@link #popArguments popArguments})
 * modify the context inside an Application object, rather than the Code object itself.
 */
public final class Code {

    private final int _pcBase;
    private final int _argid;
    private final int _nargs;
    private final int _nvars;


    /**
     * Offset value indicating that there is no code associated with an object.
     * @see #getOffset getOffset
     */
    public static final int NO_CODE_OFFSET = -1;
    
    static Code createCode(int pc){
        return new Code(pc,0,0,0);  //no parameters or temporary storage
    }
    
    static Code createCode(int pc, int argid, int nargs, int nvars){
        return new Code(pc,argid,nargs,nvars);
    }
    
    /**
     * Parameters and temporaries occupy a contiguous block of Application slots starting at argid:
     * nargs parameters first, then nvars temporaries.
     */
    protected Code(int pc, int argid, int nargs, int nvars) {
        _pcBase = pc;
        _argid = argid;
        _nargs = nargs;
        _nvars = nvars;
    }

    /**
     * Create a Code object that is identical to the current object.
     */
    public Code duplicate() {
        // Makes a new object with the same four values; since Code is immutable, it refers to the
        // same slots.
        return createCode(_pcBase,_argid,_nargs,_nvars);
    }
    
    
    /**
     * Returns the position of the first instruction (bytecode) of the
     * code represented by the current object.
     **/
    public int getOffset() {
            return  _pcBase;
    }

    /**
     * Returns how many parameters are required by the code
     * represented by the current object.
     * @return Number of parameters required by the code.
     **/
    public int getArgCount() {
        return _nargs;
    }

    /**
     * Provides a value for a parameter that will be used by the
     * code represented by the current object.
     * <p>
     * The value is stored in the containing Application and replaces
     * the previous value of the given parameter, if it exists.
     *
     * @param playerInstance The Player in which you want to provide the parameter
     * @param containingApp The Application instance that owns the code
     * represented by the current object.
     * @param parameterIndex The 0-based index of the parameter to be bound a value.
     * @param argument The value of the parameter.
     */
    public void setParameter(Player playerInstance, Application containingApp, int parameterIndex, Object argument) {
        // The index is relative to this code's block, so with argid 7, parameter 2 goes to slot 9.
        containingApp.setParameter(playerInstance, _argid + parameterIndex, argument);
    }

    /**
     * Pop as many arguments as the code requires from a given
     * {@link Player stack} into the parameter storage of the
     * containing Application, replacing any values that may already exist.
     *
     * @param playerInstance The Player in which you want to control flow
     * @param containingApp The Application instance that owns the code
     * represented by the current object.
     * @param stack The stack to pop arguments from
     * @see #setParameter setParameter
     */
    public void popArguments(Player playerInstance, Application containingApp, Player stack) {
        // Pops exactly nargs values into slots argid to argid + nargs - 1.
        containingApp.setParametersFromStackPop(playerInstance, _argid, this._nargs, stack);
    }

    /**
     * Clears the parameters and temporary variables used by the code
     * represented by the current object in the containing Application.
     *
     * @see #setParameter setParameter
     * @see #popArguments popArguments
     */
    public void cleanup(Player playerInstance, Application containingApp, Player cgcscheduler) {
        // Clears parameters and temporaries together, nargs + nvars slots from argid.
        containingApp.clearTemporaryVariables(playerInstance, _argid, _nargs + _nvars, cgcscheduler);

    }
}
