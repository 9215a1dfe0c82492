/*
 * Pairs a class type with a string key and a flag that marks whether the key is required.
 */
package com.dalvavan.player.component;

public class ComponentKey {
  private Class type;
  private String key;
  private boolean isRequired = false;
  
  ComponentKey(Class type,
      String key,
      boolean isRequired) {
    this.type = type;
    this.key = key;
    this.isRequired = isRequired;
  }

  Class getType() {
    return type;
  }

  public String getKey() {
    return key;
  }

  public boolean isRequired() {
    return isRequired;
  }

  /**
   * The only mutator: type and key stay as the constructor set them.
   */
  public void setRequired(boolean isRequired) {
    this.isRequired = isRequired;
  }

}
