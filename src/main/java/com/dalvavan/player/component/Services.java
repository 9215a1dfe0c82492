/*
 * Declares the operations the player offers to components through getServices(): creating,
 * reference-counting and releasing component instances, fetching images and byte arrays with
 * cancellation, cross-interface calls and events, font and text measurement, screen invalidation,
 * and a generic extra hook chosen by an integer id.
 */
package com.dalvavan.player.component;

/**
 * A list of service methods available to the user-defined components. 
 */
public interface Services {
	Component createInstance(String interfaceName);
	void releaseInstance(Component instance);
	void addRefInstance(Component instance);
	void retrieveImage(String url, Object userDefined);
	void releaseImage(Image image);
	void releaseUrl(String url);
	Object call(InterfaceReference target, int functionIndex, Object[] params, Object returnType);
	void fireEvent(int ifx, int event, Object[] params);
	int countFittingCharacters(String text, int width, int size, int style, int face);
	int getMultilineTextHeight(String text, int width, int size, int style, int face);
	int getTextWidth(String text, int size, int style, int face);
	int getFontHeight(int size, int style, int face);
	int getFontBaseline(int size, int style, int face);
	void retrieveByteArray(String url, Object userDefined);
	/**
	 * com_dalvavan_Properties calls this with id 21 and a two-slot array holding the key and a
	 * slot for the result.
	 */
	int extra(int id, Object parameter);
	void invalidate(int x, int y, int width, int height);
	void releaseByteArray(ByteArray data);
	void cancelByteArrayRetrieval(String url, Object userDefined);
	void cancelImageRetrieval(String url, Object userDefined);
}
