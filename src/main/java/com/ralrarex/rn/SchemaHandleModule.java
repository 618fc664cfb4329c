/*
 * Exposes a static schema string to JavaScript as SchemaModule; getSchema resolves it and then
 * clears it, so each value is read once until other code sets it again.
 */
package com.ralrarex.rn;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import javax.annotation.Nonnull;

public class SchemaHandleModule extends ReactContextBaseJavaModule {

  public static String schema = "";

  public SchemaHandleModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public void getSchema(final Promise promise) {
    promise.resolve(schema);
    schema = "";
  }

  @Nonnull
  @Override
  public String getName() {
    return "SchemaModule";
  }
}
