package androidx.lifecycle.viewmodel.savedstate;

public final class R {
    // Private constructor disables instantiation of this class.
    private R() {
    }

    public static final class id {
        public static int view_tree_view_model_store_owner = 2131296644;
        public static int view_tree_saved_state_registry_owner = 2131296643;

        private id() {
        }
    }
}
