package lorvotro.doseatdealerapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * App-specific C2D_MESSAGE permission name, namespaced with the app package.
   */
  public static final class permission {
    public static final String C2D_MESSAGE = "lorvotro.doseatdealerapp.permission.C2D_MESSAGE";
  }
}
