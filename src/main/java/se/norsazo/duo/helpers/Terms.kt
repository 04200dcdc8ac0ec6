/*
 * Turns a versioned list of terms elements into styled TextViews, one view per top-level element,
 * kept in list order. parseViewsFromElements lowercases each element's type and hands it to a
 * builder that sets text appearance, size, colour and padding. List elements join their children's
 * content into one SpannableString, with a BulletSpan or an OrderedListSpan over each item.
 * Unknown types are logged and rendered as paragraphs, then reported together in one Sentry
 * warning after the loop. Every view is created on DuoApp.context, so that context must exist
 * before parsing.
 */
package se.norsazo.duo.helpers

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BulletSpan
import android.text.style.LeadingMarginSpan
import android.util.TypedValue
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat

import io.sentry.SentryLevel

import java.util.Locale

import se.norsazo.duo.DuoApp
import se.norsazo.duo.R

import timber.log.Timber

/**
 * Implementers supply only the version and the elements; all rendering comes from the default
 * methods below.
 */
interface Terms {
    val version: Int
    val elements: List<TermsElement>

    companion object {
        private const val LOG_TAG = "Terms"
    }

    /**
     * Returns exactly one view per element, so an empty elements list yields an empty result and
     * sends no Sentry event.
     */
    fun parseViewsFromElements(): List<TextView> {
        val views = mutableListOf<TextView>()
        val unsupportedElements = mutableListOf<String>()

        elements.forEach { element ->
            when (element.type.lowercase(Locale.getDefault())) {
                TermsElement.Type.H1.type -> views += parseH1View(element.content.orEmpty())
                TermsElement.Type.H2.type -> views += parseH2View(element.content.orEmpty())
                TermsElement.Type.H3.type -> views += parseH3View(element.content.orEmpty())
                TermsElement.Type.P.type -> views += parseParagraphView(element.content.orEmpty())
                TermsElement.Type.UL.type -> views += parseUnorderedListView(element.children.orEmpty())
                TermsElement.Type.OL.type -> views += parseOrderedListView(element.children.orEmpty())
                else -> {
                    Timber.tag(LOG_TAG).w("Tried to parse unsupported element: ${element.type}")
                    unsupportedElements += element.type
                    views += parseParagraphView(element.content.orEmpty())
                }
            }
        }

        // The event is sent once per call, not once per element; toSet merges repeats, so two
        // "table" elements report "table" once.
        if (unsupportedElements.isNotEmpty()) {
            SentryHelper.logEvent(
                message = "Tried to parse unsupported element(s)",
                level = SentryLevel.WARNING,
                extra = mapOf("failedElements" to unsupportedElements.toSet())
            )
        }

        return views
    }

    private fun parseH1View(content: String): TextView =
        TextView(DuoApp.context).apply {
            // The appearance is applied first because it can set size and colour; the calls after
            // it override those values.
            TextViewCompat.setTextAppearance(this, R.style.AppTheme)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            // Passing the current typeface keeps the family set by the appearance and only adds
            // bold.
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(DuoApp.context, R.color.overlayHeadingText))
            text = content
            // Padding is in pixels; only H1 pads below as well as above, while H2 and H3 pad only
            // above.
            setPadding(0, 24, 0, 24)
        }

    private fun parseH2View(content: String): TextView =
        TextView(DuoApp.context).apply {
            TextViewCompat.setTextAppearance(this, R.style.AppTheme)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(DuoApp.context, R.color.overlayHeadingText))
            text = content
            setPadding(0, 24, 0, 0)
        }

    private fun parseH3View(content: String): TextView =
        TextView(DuoApp.context).apply {
            TextViewCompat.setTextAppearance(this, R.style.AppTheme)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(DuoApp.context, R.color.overlayHeadingText))
            text = content
            setPadding(0, 24, 0, 0)
        }

    private fun parseParagraphView(content: String): TextView =
        TextView(DuoApp.context).apply {
            TextViewCompat.setTextAppearance(this, R.style.AppTheme)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTextColor(ContextCompat.getColor(DuoApp.context, R.color.overlayRunningText))
            text = content
            // Paragraphs pad only below, which gives 24 px between consecutive paragraphs.
            setPadding(0, 0, 0, 24)
        }

    private fun parseUnorderedListView(children: List<TermsElement>): TextView =
        TextView(DuoApp.context).apply {
            TextViewCompat.setTextAppearance(this, R.style.AppTheme)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTextColor(ContextCompat.getColor(DuoApp.context, R.color.overlayRunningText))
            // Only each child's content is used; children nested inside list items are not
            // rendered.
            text = toBulletedList(children)
        }

    private fun parseOrderedListView(children: List<TermsElement>): TextView =
        TextView(DuoApp.context).apply {
            TextViewCompat.setTextAppearance(this, R.style.AppTheme)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setTextColor(ContextCompat.getColor(DuoApp.context, R.color.overlayRunningText))
            text = toNumberedList(children)
        }

    // Each span covers one item plus its trailing newline; the last item has none.
    private fun toBulletedList(elements: List<TermsElement>): CharSequence =
        SpannableString(elements.map { it.content.orEmpty() }.joinToString("\n")).also {
            // index holds the offset where the current item starts in the joined string.
            var index = 0
            elements.map { element -> element.content }
                .forEachIndexed { firstIndex, element ->
                    val lastIndex = index + (element?.count() ?: 0) + if (firstIndex < elements.size - 1) 1 else 0
                    it.setSpan(BulletSpan(16), index, lastIndex, 0)
                    index += (element?.count() ?: 0) + 1
                }
        }

    // Each span covers one item plus its trailing newline; the last item has none.
    private fun toNumberedList(elements: List<TermsElement>): CharSequence =
        SpannableString(elements.map { it.content.orEmpty() }.joinToString("\n")).also {
            var index = 0
            elements.map { element -> element.content }
                .forEachIndexed { firstIndex, element ->
                    val lastIndex = index + (element?.count() ?: 0) + if (firstIndex < elements.size - 1) 1 else 0
                    // Labels are one-based, so the first item shows "1." inside a 44 px margin.
                    it.setSpan(OrderedListSpan(44, "${firstIndex + 1}."), index, lastIndex, 0)
                    index += (element?.count() ?: 0) + 1
                }
        }

    /**
     * Reserves a fixed leading margin and draws a text label such as "2." inside it.
     */
    class OrderedListSpan(
        private val gapWidth: Int,
        private val leadingText: String
    ) : LeadingMarginSpan {
        /**
         * The same margin applies to first and wrapped lines, so wrapped text lines up under the
         * first line's text.
         */
        override fun getLeadingMargin(first: Boolean): Int = gapWidth

        override fun drawLeadingMargin(
            canvas: Canvas,
            paint: Paint,
            x: Int,
            dir: Int,
            top: Int,
            baseline: Int,
            bottom: Int,
            text: CharSequence,
            start: Int,
            end: Int,
            first: Boolean,
            layout: Layout
        ) {
            // Called for each line the span covers; only the line whose start equals the span
            // start gets the label, so wrapped lines stay unlabelled. The cast assumes the
            // laid-out text is Spanned, as the SpannableString from toNumberedList is.
            if ((text as Spanned).getSpanStart(this) == start) {
                canvas.drawText(leadingText, x.toFloat(), baseline.toFloat(), paint)
            }
        }
    }
}
