// Stand-in for the data-binding runtime's ViewDataBinding, written for this project: only the
// type the mappers return; the library builds none.
package androidx.databinding;

public abstract class ViewDataBinding {}
