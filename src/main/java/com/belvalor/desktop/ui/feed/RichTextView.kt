/*
 * Renders a message string as a single composable text block with clickable links, hashtags and
 * mentions, and with emoji and sticker images drawn inline. MessageParser splits the text into
 * segments, and two remembered builders turn that one list into an annotated string and a map of
 * inline content. Both builders must produce the same placeholder keys, or the image is not drawn
 * and the alternate text shows instead. Tapping a link only stores its URL in pendingUrl, and that
 * state shows a confirmation dialog that opens or discards it.
 */
package com.belvalor.desktop.ui.feed

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppDestination
import com.belvalor.desktop.app.MessageParser
import com.belvalor.desktop.app.MessageSegment
import com.belvalor.desktop.net.StickerCache
import com.belvalor.desktop.ui.components.AnimatedImage
import com.belvalor.desktop.ui.components.AppButton
import com.belvalor.desktop.ui.components.AppText
import com.belvalor.desktop.ui.components.DisplayRole
import com.belvalor.desktop.ui.components.EmojiImageCache
import com.belvalor.desktop.ui.theme.AppColors
import com.belvalor.desktop.ui.theme.AppTypography
import com.belvalor.desktop.ui.components.PkDialog

/**
 * Parses [text] into plain text, emoji, sticker, link, hashtag and mention segments and renders them
 * in one [BasicText].
 *
 * Plain text, links, hashtags and mentions become annotated string runs; emojis and stickers are
 * drawn as [InlineTextContent] placeholders. Tapping a link asks for confirmation before opening it.
 */
@Composable
fun RichTextView(
    text: String,
    main: AppController,
    modifier: Modifier = Modifier,
    style: TextStyle = AppTypography.bodyLarge.copy(fontSize = 15.sp, lineHeight = 22.sp),
    maxLines: Int = Int.MAX_VALUE,
) {
    // Null means no dialog is shown. The link listener sets it, and dismissing the dialog or
    // pressing either button clears it.
    var pendingUrl by remember { mutableStateOf<String?>(null) }
    // The text is parsed again only when the text changes, and both remembered builders below are
    // keyed on this list.
    val segments = remember(text) { MessageParser.parse(text) }

    // The sticker lookup inside this builder runs once per segment list, so it does not re-run
    // when the sticker cache later changes.
    val annotated = remember(segments) {
        buildAnnotatedString {
            for (segment in segments) {
                when (segment) {
                    is MessageSegment.Plain -> append(segment.text)
                    is MessageSegment.Emoji -> appendInlineContent("emoji${segment.index}", "[emoji]")
                    is MessageSegment.Sticker -> {
                        // This check decides between an inline placeholder and a translated text
                        // label. Its result is fixed when the builder runs.
                        val known = StickerCache.findSticker(segment.pack, segment.id) != null
                        if (known) {
                            // The key joins pack and id with a dot, so pack "cats" with id 3 gives
                            // "stickercats.3". This must match the key built in inlineContent.
                            appendInlineContent("sticker${segment.pack}.${segment.id}", "[sticker]")
                        } else {
                            // Unknown sticker: fall back to a text label.
                            append(main.container.pickByLanguage("[стикер]", "[sticker]", "[Sticker]"))
                        }
                    }
                    is MessageSegment.Link -> withLink(
                        LinkAnnotation.Clickable(
                            tag = segment.url,
                            styles = TextLinkStyles(
                                SpanStyle(color = Color(0xFF4EA8FF), fontWeight = FontWeight.SemiBold, textDecoration = TextDecoration.Underline),
                            ),
                            linkInteractionListener = { pendingUrl = segment.url },
                        ),
                    ) { append(segment.text) }
                    is MessageSegment.Hashtag -> withLink(
                        LinkAnnotation.Clickable(
                            tag = "#${segment.name}",
                            styles = TextLinkStyles(SpanStyle(color = AppColors.warningAmber, fontWeight = FontWeight.Bold)),
                            linkInteractionListener = { main.navigate(AppDestination.HashtagPostsDestination(segment.name)) },
                        ),
                    ) { append("#${segment.name}") }
                    is MessageSegment.Mention -> withLink(
                        LinkAnnotation.Clickable(
                            tag = "@${segment.username}",
                            styles = TextLinkStyles(SpanStyle(color = AppColors.lightBlueGray, fontWeight = FontWeight.Bold)),
                            linkInteractionListener = { main.openUserByHandle(segment.username) },
                        ),
                    ) { append("@${segment.username}") }
                }
            }
        }
    }

    // Maps each placeholder key used in the annotated string to its composable. A key missing from
    // this map leaves only the alternate text.
    val inlineContent = remember(segments) {
        buildMap {
            // distinct() avoids building the same entry twice, and a repeated emoji would only
            // overwrite the same key anyway.
            segments.filterIsInstance<MessageSegment.Emoji>().distinct().forEach { emoji ->
                put("emoji${emoji.index}", InlineTextContent(Placeholder(22.sp, 22.sp, PlaceholderVerticalAlign.TextCenter)) {
                    // If no bitmap is available, the 22sp placeholder still takes up its space but
                    // stays empty.
                    EmojiImageCache.getBitmap(emoji.index)?.let {
                        Image(bitmap = it, contentDescription = null, modifier = Modifier.fillMaxSize())
                    }
                })
            }
            // Sticker keys are built with the same format as the annotated string, so both sides
            // resolve to one entry per pack and id pair.
            segments.filterIsInstance<MessageSegment.Sticker>().distinct().forEach { st ->
                val id = "sticker${st.pack}.${st.id}"
                // Stickers get a larger placeholder than emojis.
                put(id, InlineTextContent(Placeholder(96.sp, 96.sp, PlaceholderVerticalAlign.TextCenter)) {
                    // The sticker is looked up again when this content composes, so a sticker that
                    // is missing here just draws nothing inside its 96sp slot.
                    val dto = StickerCache.findSticker(st.pack, st.id)
                    // The resolved URL depends on the container's current language setting.
                    val url = dto?.let { StickerCache.resolveUrl(it, main.container.language) }
                    // A null DTO or URL leaves the placeholder blank instead of failing.
                    if (url != null) AnimatedImage(url = url, modifier = Modifier.fillMaxSize())
                })
            }
        }
    }

    // The default maxLines of Int.MAX_VALUE means the text is not truncated.
    BasicText(
        text = annotated,
        modifier = modifier,
        style = style,
        maxLines = maxLines,
        inlineContent = inlineContent,
    )

    // A link was tapped: confirm before opening it.
    pendingUrl?.let { url ->
        val uriHandler = LocalUriHandler.current
        // The first lambda runs on dismissal and clears pendingUrl, which removes the dialog on
        // the next recomposition.
        PkDialog({ pendingUrl = null }) {
            // Each label passes three translations to pickByLanguage.
            AppText(main.container.pickByLanguage("Открыть ссылку?", "Open this link?", "Link öffnen?"), style = AppTypography.headlineMedium)
            AppText(main.container.pickByLanguage("Она ведёт за пределы Pickle:", "It leads outside Pickle:", "Er führt aus Pickle hinaus:"), style = AppTypography.bodyMedium)
            // The full URL is shown so the user can see where the link leads before opening it.
            AppText(url, style = AppTypography.bodyMedium, color = AppColors.paleMint)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // pendingUrl is cleared before openUri runs, so the dialog closes even if opening
                // fails. runCatching keeps any exception from openUri out of the click handler.
                AppButton(
                    main.container.pickByLanguage("Открыть", "Open", "Öffnen"),
                    onClick = {
                        pendingUrl = null
                        runCatching { uriHandler.openUri(url) }
                    },
                )
                // Cancel only clears the pending URL and never opens it.
                AppButton(
                    main.container.pickByLanguage("Отмена", "Cancel", "Abbrechen"),
                    role = DisplayRole.Secondary,
                    onClick = { pendingUrl = null },
                )
            }
        }
    }
}
