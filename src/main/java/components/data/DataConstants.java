/*
 * Function indexes for the generic Data interface, interface id 0, of the data components;
 * Hash.call switches on them when ifxId is 0.
 */
package components.data;

public final class DataConstants {

    public DataConstants() {
    }

    final static int FUNC_getType = 0;
    final static int FUNC_toString = 1;
    final static int FUNC_fromString = 2;

    final static int FUNC_get = 3;
    final static int FUNC_getInt = 4;
    final static int FUNC_getBoolean = 5;
    final static int FUNC_getComponent = 6;
    final static int FUNC_typeOf = 7;
    
    final static int FUNC_query = 8;
    final static int FUNC_clone = 9;
}
