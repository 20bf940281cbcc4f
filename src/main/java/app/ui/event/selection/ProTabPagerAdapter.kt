/*
 * Supplies a ViewPager with one page per ProTabPage constant, in declaration order, titled from
 * the constant's string resource and built by inflating its layout. instantiateItem adds the
 * inflated view to the container and returns that same view as the page key. isViewFromObject
 * matches that key by identity, and destroyItem removes it again.
 */
package app.ui.event.selection

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.viewpager.widget.PagerAdapter
import tech.torbevik.cdt.R

class ProTabPagerAdapter(val context: Context) : PagerAdapter() {
    /**
     * Adding a constant adds a tab, and the declaration order sets tab positions: ABOUT is
     * position 0, FAQ position 1.
     */
    enum class ProTabPage(@StringRes val titleRes: Int,
                          @LayoutRes val layoutRes: Int) {
        ABOUT(R.string.pro, R.layout.content_tab_get_pro_about),
        FAQ(R.string.faq, R.layout.content_tab_get_pro_faq)
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun getCount(): Int {
        return ProTabPage.values().size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        val proTabPage: ProTabPage = ProTabPage.values()[position]
        return context.getString(proTabPage.titleRes)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val proTabPage: ProTabPage = ProTabPage.values()[position]
        val inflater = LayoutInflater.from(context)
        val layout = inflater.inflate(proTabPage.layoutRes, container,
                false) as ViewGroup
        container.addView(layout)
        return layout
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }
}
