// Stand-in for the data-binding runtime's DataBindingComponent, written for this project: the
// mappers take it as a parameter and call nothing on it.
package androidx.databinding;

public interface DataBindingComponent {}
