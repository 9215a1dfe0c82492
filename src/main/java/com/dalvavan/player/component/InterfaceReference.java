package com.dalvavan.player.component;

/***
 * This class represents a reference to a component's interface.
 */
public final class InterfaceReference
{
	
	/**
	 *Indicates that the instance is not known.
	 */
	public static final int GENERIC_INSTANCE_ID = -1;
	
	/**
 	 *The null instance.
 	 */
	static public final InterfaceReference NULL_INSTANCE = new InterfaceReference(null,GENERIC_INSTANCE_ID); 
	
	/**
	 * Constructs an <code>InterfaceReference</code> object.
	 * @param component		A <code>Component</code> object indicating the instance (reference to the <code>Component</code>).
	 * @param interfaceId	The interface id.
	 */
	public InterfaceReference(Component component, int interfaceId)
	{
		_comp = component;
		// Any negative interface id is stored as GENERIC_INSTANCE_ID (-1), so -5 and -1 give equal
		// ids.
		_id = (interfaceId < 0) ? GENERIC_INSTANCE_ID : interfaceId ;
	}
	
	/**
	 * Gets the component's implementation instance.
	 * @return The component's implementation instance.
	 */
	public final Component getComponent()
	{
		// May be null, as it is for NULL_INSTANCE.
		return _comp;
	}
	
	/**
	 * Gets the component's interface.
	 * @return The component's interface.
	 */
	public final int getInterfaceId()
	{
		return _id;
	}
	
	private final Component _comp;
	private final int _id;
	
}
