/*
 * Builds three fixed dotted directory names, one each for the base, translate and custom model
 * groups, and keeps the model context passed in at construction.
 */
package app.model;

import context.ModelContext;
import logging.LogWriter;

public class ModelFileHelper {
  private static final LogWriter logger = new LogWriter("ModelFileHelper", "");


  /**
   * Both final fields are assigned in the static block below, so they are set before any instance
   * exists.
   */
  public static final String translateModelDir;
  public static final String customModelDir;

  final static String baseModelDir =
      String.format("com.google.mlkit.%s.models", "base");

  static {
    translateModelDir = String.format("com.google.mlkit.%s.models", "translate");
    customModelDir = String.format("com.google.mlkit.%s.models", "custom");
  }


  private final ModelContext fileStore;

  public ModelFileHelper(ModelContext fileStore) {
    this.fileStore = fileStore;
  }

}
