/*
 * Editor kit that creates plain documents and hands out the given SyntaxHighlighter as its view
 * factory, so its views are the EKViews that highlighter creates.
 */
package com.renrevia.workbench.gui.syntax;

import javax.swing.text.DefaultEditorKit;
import javax.swing.text.ViewFactory;

public class EKEditorKit extends DefaultEditorKit {
    SyntaxHighlighter highlighter;
    String content_type;
    public EKEditorKit(SyntaxHighlighter highlighter, String content_type){
        this.highlighter = highlighter;
        this.content_type = content_type;
    }

    @Override
    public Object clone() {
        return new EKEditorKit(highlighter, content_type);
    };
    public String getContentType () {
        return content_type;
    };
    public javax.swing.text.Document createDefaultDocument(){
        return new javax.swing.text.PlainDocument();
    }
    public final ViewFactory getViewFactory() {
        return highlighter;
    }
}
