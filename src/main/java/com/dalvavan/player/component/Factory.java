/*
 * Declares one method that builds a Component from an untyped state object.
 */
package com.dalvavan.player.component;

public interface Factory {
  Component createInstance(Object state);
}
