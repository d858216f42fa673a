package androidx.lifecycle.runtime;

@SuppressWarnings("all")
public final class R {
  private R() {}

  @SuppressWarnings("all")
  public static final class id {
    public static final int view_tree_lifecycle_owner;

    static {
      view_tree_lifecycle_owner = 2131296481;
    }

    private id() {}
  }
}
