/*
 * Builds the row view for one uploaded attachment: its name, an icon picked by MIME type, and a
 * remove button wired to the caller's listener. typeToIcon picks a theme attribute, which build
 * resolves against the context's theme, so the icon follows the active theme.
 */
package com.zalroria.boomerang.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalroria.boomerang.R;
import com.zalroria.boomerang.storage.UploadedAttachment;
import com.zalroria.boomerang.util.Fonts;

import java.util.Arrays;
import java.util.List;

public class UploadedAttachmentBuilder {
    private Context context;

    /**
     * Exact, case-sensitive MIME strings; a type not listed here, such as image/webp or IMAGE/PNG,
     * gets the generic icon.
     */
    private static List<String> imageTypes = Arrays.asList(
            "image/png",
            "image/gif",
            "image/jpeg",
            "image/jpg",
            "image/bmp"
    );

    /**
     * Returns an attribute id, not a drawable id; a null type matches nothing and yields the
     * generic attribute.
     */
    private static int typeToIcon(String type, Context context) {
        if (imageTypes.contains(type)) {
            return R.attr.compose_attchment_img_icon;
        }
        else if ("application/pdf".equals(type)) {
            return R.attr.compose_attchment_pdf_icon;
        }
        else if ("text/plain".equals(type)) {
            return R.attr.compose_attchment_text_icon;
        }
        else {
            return R.attr.compose_attchment_generic_icon;
        }
    }

    public UploadedAttachmentBuilder(Context context) {
        this.context = context;
    }

    public View build(UploadedAttachment attachment, View.OnClickListener removeClickListener) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so the root's layout_ attributes are not applied here and the
        // returned view is not attached to anything.
        View attachmentView = inflater.inflate(R.layout.compose_uploaded_attachment, null);

        ImageView icon = attachmentView.findViewById(R.id.uploaded_attachment_icon);
        TextView name = attachmentView.findViewById(R.id.uploaded_attachment_name);
        ImageButton removeUploadedAttachment = attachmentView.findViewById(R.id.uploaded_attachment_remove);
        Fonts.makeRegular(name);

        name.setText(attachment.getName());

        int iconAttr = typeToIcon(attachment.getContentType(), context);
        // Resolves the attribute in the current theme; getResourceId returns 0 if the theme does
        // not define it, and recycle releases the array right after the read.
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { iconAttr });
        int resourceId = a.getResourceId(0, 0);
        a.recycle();
        icon.setImageResource(resourceId);

        removeUploadedAttachment.setOnClickListener(removeClickListener);

        return attachmentView;
    }
}
