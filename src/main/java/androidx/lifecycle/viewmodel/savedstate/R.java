package androidx.lifecycle.viewmodel.savedstate;

@SuppressWarnings("all")
public final class R {
  private R() {}

  @SuppressWarnings("all")
  public static final class id {
    public static final int view_tree_saved_state_registry_owner = 2131296482;

    public static final int view_tree_view_model_store_owner = 2131296483;

    private id() {}
  }
}
