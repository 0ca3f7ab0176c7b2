/*
 * Base for one-way converters: subclasses supply convert, and convertAll maps a list in order into
 * a new list of the same size.
 */
package com.torsazo.ticwear.appstore.parser.json;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseConverter<T, R> {
  public abstract R convert(T t);

  public List<R> convertAll(List<T> list) {
    List<R> result = new ArrayList<>(list.size());
    for (T data : list) {
      result.add(convert(data));
    }
    return result;
  }
}
