/*
 * Plays a sound fetched from a URL that is resolved against the application's own URL. The sound
 * starts as soon as its content is prepared, and it is stopped and released when the element is
 * unprepared.
 */
package dalvavan.player;

final class MediaElement extends DisplayElement {
  private RemoteObject _sound;

  protected void prepareArgs(Player displayList, Player player, Application app, byte type, short flags, EventElement events, short x, short y) {
    if ((flags & SOUND_SRC_URL)  != 0) {
      char[] url = Player.parseURL(app.getURL(), player.popString());
      if ((_sound = player.prepareContent(url, null, true)) != null) {
	player.playSound(_sound);
      }
    }
  }
  protected void unprepareArgs(Player player, byte type) {
    if (_sound != null) {
      player.stopSound(_sound);
      player.unprepareContent(_sound, null);
      // Clearing the reference makes a second unprepare do nothing.
      _sound = null;
    }
  }
}
