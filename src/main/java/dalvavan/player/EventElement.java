/*
 * An immutable, singly linked chain of event handlers, each node holding an event type, an
 * accelerator expression offset and the Code to run. Nodes are linked when each is built, so the
 * chain never changes after creation.
 */
package dalvavan.player;

final class EventElement {
    //--- construct ----------------------------------------------------------
    EventElement(byte type, int acceleratorCodeOffset, Code action, EventElement next) {
        _type = type;
        _acceleratorNamesExpressionOffset = acceleratorCodeOffset;
        _action = action;
        _next = next;
    }
    
    //--- query --------------------------------------------------------------
    int getType() { return _type; }
    int getAcceleratorNamesExpressionOffset() { return _acceleratorNamesExpressionOffset; }
    Code getAction() { return _action; }

    /**
     * Walks the chain from this node recursively and returns the first node whose type matches, or
     * null at the end. An earlier node therefore shadows a later one with the same type. Because
     * _type is a signed byte, only types from -128 to 127 can ever match.
     */
    EventElement findEvent(int type) {
        return (type == _type ? this : (
            _next != null ? _next.findEvent(type) : null
        ));
    }
    
    //--- attribute ----------------------------------------------------------
    private final byte _type;
    private final int _acceleratorNamesExpressionOffset;
    private final Code _action;
    private final EventElement _next;
}
