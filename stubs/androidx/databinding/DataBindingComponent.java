// Stand-in for the AndroidX data-binding runtime (androidx.databinding:databinding-runtime),
// which no registry here serves. Only what the project's generated binding classes call.
package androidx.databinding;

/** The binding component type; the project defines no binding adapters of its own. */
public interface DataBindingComponent {
}
