// Stand-in for the data binding runtime's DataBindingUtil: inflates a layout and binds it with its generated class.
package androidx.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

object DataBindingUtil {
    @JvmStatic
    fun <T : ViewDataBinding> inflate(inflater: LayoutInflater, layoutId: Int, parent: ViewGroup?, attachToParent: Boolean): T {
        val context = inflater.context
        val view = inflater.inflate(layoutId, parent, false)
        if (attachToParent) parent?.addView(view)
        val name = context.resources.getResourceEntryName(layoutId).split('_')
            .joinToString("") { word -> word.replaceFirstChar { it.uppercaseChar() } }
        @Suppress("UNCHECKED_CAST")
        return Class.forName("${context.packageName}.databinding.${name}Binding")
            .getMethod("bind", View::class.java).invoke(null, view) as T
    }
}
