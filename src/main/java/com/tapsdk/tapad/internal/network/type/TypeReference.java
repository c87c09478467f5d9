package com.tapsdk.tapad.internal.network.type;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Captures a generic type for Gson: create it as an anonymous subclass, e.g.
 * new TypeReference&lt;ResponseBean&lt;X&gt;&gt;(){}.
 */
public abstract class TypeReference<T> {
  private final Type type;

  protected TypeReference() {
    type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
  }

  public Type getType() {
    return type;
  }
}
