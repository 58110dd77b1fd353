/*
 * Adapts the editor's link-browsing hook to a modal HyperlinkBrowser dialog, and reads the chosen
 * URL and cancel state back from the most recent dialog.
 */
package no.cylatra.editor.applet;

import sferyx.administration.editors.HTMLEditor;
import sferyx.administration.editors.extensions.BrowsableComponent;

public class HyperlinkBrowsableComponent implements BrowsableComponent {

    private HTMLEditor editor;
    private String homePath;
    private HyperlinkBrowser browser;

    public HyperlinkBrowsableComponent(HTMLEditor editor, String homePath) {
        this.editor = editor;
        this.homePath = homePath;
    }

    @Override
    public void show() {
        // A new dialog is built on each call, so the chosen source and folder start from their
        // defaults each time; setVisible blocks here because the dialog is modal.
        browser = new HyperlinkBrowser(editor, homePath);
        browser.setVisible(true);
    }

    @Override
    public String getResultingURL() {
        return browser.getResultingURL();
    }

    @Override
    public boolean isActionCancelled() {
        return browser.isActionCancelled();
    }
}
