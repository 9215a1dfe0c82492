/*
 * Declares the services the player core needs from its host application. It covers app properties,
 * key and menu handling, sound, two keyed byte stores named bag and sp, clipping, font and text
 * measurement, an on-screen editor, network reads and links, worker threads and error display. The
 * shown code imposes no call order. The one stated contract is that spLock returns true only when
 * the lock is granted.
 */
package dalvavan.player.generic;

import com.dalvavan.player.component.PaintContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import dalvavan.player.RemoteObject;

/**
 * Extending PaintContext lets the application object itself be passed where a paint context is
 * expected, while setClip and getClip take the target PaintContext as an explicit argument.
 */
public interface PlayerApp extends PaintContext
{
    public abstract String getAppProperty(String key);

    public abstract String getAppProperty(String key, String defaultValue);

    public abstract int getDefaultFontSize();

    public abstract boolean getBooleanProperty(int key);

    public abstract int getIntProperty(int key);

    public abstract String getStringProperty(int key);

    public abstract String getAccel(int keyCode);

    public abstract void setFunctionLabels(String[] labels);

    public abstract void registerOptionsMenuCommands(Object[] commands);

    /*
     * Sound
     */
    public abstract void playSound(RemoteObject sound);

    public abstract void stopSound(RemoteObject sound);

    /*
     * Storage
     */
    public abstract byte[] bagLoad(String key) throws Exception;

    /**
     * Each bag and sp storage method declares a checked Exception, so callers must catch or pass
     * on storage failures, and spPut also reports its outcome as a boolean.
     */
    public abstract void bagStore(String key, byte[] data) throws Exception;
    
    public abstract void bagRemove(String key) throws Exception;
    
    public abstract byte[] spGet(String key) throws Exception;

    public abstract boolean spPut(String key, byte[] data) throws Exception;

    /**
     * Returns true if the lock is granted.
     */
    public abstract boolean spLock(String aKey);

    public abstract void spUnlock(String aKey);

    public abstract void spRemove(String key) throws Exception;

    public abstract int spGetAvailableSpace();

    /**
     * The clip is typed as Object, so its form is fixed by the implementation, and a value from
     * getClip is meant to go back into setClip.
     */
    public abstract void setClip(PaintContext paintContext, Object clip);
    
    public abstract Object getClip(PaintContext paintContext);
        
    public abstract int getFontBaseline(int size, int style, int face);

    public abstract int getKeyMapValue(String keyMap);

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract boolean handleResource(RemoteObject remoteObject) throws Exception;

    public abstract void repaintNow(int x, int y, int w, int h);

    public abstract void showEditor(int x,
    		int y,
    		String title,
    		String text,
    		int height,
    		int width,
    		boolean multiline);

    public abstract String getEditorText();

    public abstract void hideEditor();

    public abstract void notifyStopped();

    public abstract Thread createWorkerThread();

    public abstract void displayError(String message, Throwable throwable);

    public abstract boolean isSupported(int feature);

    /**
     * The decoded result is an untyped Object chosen from the mime type, so callers must cast it
     * to what they expect.
     */
    public abstract Object decodeContent(String mimetype, byte[] data) throws Exception;

    public abstract InputStream getResourceAsStream(String filename);

    /**
     * Lays out text within the given box; the lines that fit are added to list.
     */
    public abstract int layout(String text, int width, int height, int size, int style, int face, int lineh, Vector list);

    /**
     * Text measurement takes font size, style and face as three ints, the same triple used by
     * layout, getTextWidth and getFontBaseline.
     */
    public abstract int countFittingCharacters(String text, int width, int size, int style, int face);

	public abstract int getTextWidth(String text, int size, int style, int face);
	public abstract int getMultilineTextHeight(String text, int width, int size, int style, int face);

	public abstract byte[] readUrl(String url) throws IOException;

	public abstract void browseTo(String url);

	public abstract void phoneTo(String number);

	public abstract String urlEncode(String s);

	public abstract int getPlayerKeyCount(String key);

	public abstract int getNthPlayerKey(String key, int nth);
}
