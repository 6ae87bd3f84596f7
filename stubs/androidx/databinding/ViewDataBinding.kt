// Stand-in for the data binding runtime's ViewDataBinding: a layout's binding holds its root view.
package androidx.databinding

import android.view.View

abstract class ViewDataBinding(val root: View)
