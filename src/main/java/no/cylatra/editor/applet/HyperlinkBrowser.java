/*
 * Runs a modal dialog that lets the user pick a link target from four sources: the local file
 * system, the article's own server folder, the remote file archive, or the list of pages. Toggle
 * buttons set the FileListSelector's type; that selector keeps the current folder in relativePath,
 * mirrors it as an indented path combo, loads entries for the table, and supplies the table's cell
 * values. Double-clicking a folder goes into it, and choosing an item runs selectAndClose, which
 * turns it into a link string in path and hides the dialog. Once setVisible returns, callers read
 * getResultingURL and isActionCancelled.
 */
package no.cylatra.editor.applet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

import no.cylatra.domain.Page;
import no.cylatra.domain.TornadoFile;
import no.cylatra.domain.TornadoFolderEntry;
import no.cylatra.remoting.services.Service;

import sferyx.administration.editors.HTMLEditor;

public class HyperlinkBrowser extends JDialog {

    /**
     * Shared formatter for the table's date column: day, month and four-digit year, separated by
     * dots.
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");
    private JToggleButton localButton;
    private JToggleButton objectButton;
    private JToggleButton remoteButton;
    private JToggleButton pagesButton;
    private VortexTable fileTable;
    private HTMLEditor editor;
    private String homePath;
    private FileListSelector fileListSelector;
    /**
     * Set only by selectAndClose. It stays null until a selection is made, and cancelling does not
     * clear it.
     */
    public String path;
    public boolean cancelled = false;

    /**
     * Each constant's description is the label of its toggle button.
     */
    enum SELECTOR_TYPE {

        LOCAL("Lokal fil"),
        OBJECT("Filer til artikkel"),
        REMOTE("Filarkivet"),
        PAGES("Sider");
        private String description;

        SELECTOR_TYPE(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    public HyperlinkBrowser(HTMLEditor editor, String homePath) {
        this.editor = editor;
        // Strips a leading "/files" and a trailing "/". For example, "/files/articles/12/" becomes
        // "/articles/12", the folder path used for the server lookups; selectAndClose adds
        // "/files" back to chosen server files.
        this.homePath = homePath.replaceAll("^/files", "").replaceAll("/$", "");
        setTitle("Sett inn fil");
        setModal(true);
        setSize(800, 600);
        setLocationRelativeTo(editor);
        initComponents();
    }

    private void initComponents() {
        setLayout(new MigLayout());
        add(createBrowseSelector(), "span");

        // the file list selector adds itself to the dialog, between the selector and the buttons
        fileListSelector = createFileListSelector();

        // "newline" places the buttons on their own row below the file list, aligned to the right.
        add(createButtons(), "newline, span, align right, pushx");
    }

    private JPanel createButtons() {
        JPanel buttons = new JPanel();

        JButton cancel = new JButton("Avbryt");
        cancel.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                cancelled = true;
                setVisible(false);
            }
        });

        JButton ok = new JButton("OK");
        ok.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                selectAndClose();
            }
        });

        buttons.add(cancel);
        buttons.add(ok);
        return buttons;
    }

    private void selectAndClose() {
        List selection = fileTable.getSelection();
        // With nothing selected, OK does nothing and the dialog stays open.
        if (selection.isEmpty()) {
            return;
        }

        try {
            // Only the first selected entry is used.
            Object selected = fileTable.getSelection().iterator().next();

            if (selected instanceof File) {
                File selectedFile = (File) selected;
                path = selectedFile.toURI().toURL().toString();
            } else if (TornadoFile.class.equals(selected.getClass())) {
                TornadoFile tornadoFile = (TornadoFile) selected;
                path = "/files" + tornadoFile.getPath();
            } else if (selected instanceof Page) {
                Page page = (Page) selected;
                // A relative page path gets a leading slash: "about/us" becomes "/about/us". Paths
                // that already start with "/" or "http" are kept as they are.
                path = !page.getPath().startsWith("http") && !page.getPath().startsWith("/") ? "/" + page.getPath() : page.getPath();
            }

            setVisible(false);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(editor.getParent(), ex.getMessage(), "Feil under valg av link", JOptionPane.ERROR_MESSAGE);
        }
    }

    private JComponent createBrowseSelector() {
        JPanel panel = new JPanel();
        panel.setLayout(new MigLayout("ins 0"));

        localButton = new JToggleButton(SELECTOR_TYPE.LOCAL.getDescription(), EditorApplet.icon("computer48.png"));
        localButton.putClientProperty("type", SELECTOR_TYPE.LOCAL);
        panel.add(localButton);
        localButton.addActionListener(new BrowseSelectAction(localButton));

        // The article button is offered only when the server has a folder at homePath, so
        // objectButton can stay null; BrowseSelectAction checks for that.
        if (Service.tornado.folderByPath(homePath) != null) {
            objectButton = new JToggleButton(SELECTOR_TYPE.OBJECT.getDescription(), EditorApplet.icon("article48.png"));
            objectButton.putClientProperty("type", SELECTOR_TYPE.OBJECT);
            panel.add(objectButton);
            objectButton.addActionListener(new BrowseSelectAction(objectButton));
        }

        remoteButton = new JToggleButton(SELECTOR_TYPE.REMOTE.getDescription(), EditorApplet.icon("network48.png"));
        remoteButton.putClientProperty("type", SELECTOR_TYPE.REMOTE);
        panel.add(remoteButton);
        remoteButton.addActionListener(new BrowseSelectAction(remoteButton));

        pagesButton = new JToggleButton(SELECTOR_TYPE.PAGES.getDescription(), EditorApplet.icon("article48.png"));
        pagesButton.putClientProperty("type", SELECTOR_TYPE.PAGES);
        panel.add(pagesButton);
        pagesButton.addActionListener(new BrowseSelectAction(pagesButton));

        // Pages is pre-selected to match the FileListSelector's starting type.
        pagesButton.setSelected(true);

        return panel;
    }

    /**
     * Makes the toggle buttons act as one exclusive group: it clears all of them, re-selects the
     * clicked one (a click on a selected toggle would otherwise deselect it), then switches the
     * list to that button's source.
     */
    class BrowseSelectAction implements ActionListener {

        private JToggleButton component;

        public BrowseSelectAction(JToggleButton component) {
            this.component = component;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            pagesButton.setSelected(false);
            remoteButton.setSelected(false);
            localButton.setSelected(false);
            if (objectButton != null) {
                objectButton.setSelected(false);
            }
            component.setSelected(true);
            fileListSelector.setType((SELECTOR_TYPE) component.getClientProperty("type"));
        }
    }

    private FileListSelector createFileListSelector() {
        return new FileListSelector();
    }

    /**
     * Holds the browsing state for the current source: its type, the folder in relativePath, and
     * the entries shown. It also formats the table cells for each source.
     */
    private class FileListSelector extends JPanel implements ColumnValueProvider {

        private SELECTOR_TYPE type;
        private String relativePath;
        private JComboBox pathSelector;
        private DefaultComboBoxModel pathSelectorModel;
        private List entries;

        /**
         * type must be set before setDefaultRelativePath reads it. initComponents also creates the
         * outer fileTable, so the outer dialog cannot use that table until this constructor has
         * run.
         */
        public FileListSelector() {
            setLayout(new MigLayout("ins 0"));
            type = SELECTOR_TYPE.PAGES;
            setDefaultRelativePath();
            initComponents();

            // Disabled at first because the starting source, pages, has no folders.
            pathSelector.setEnabled(false);

            HyperlinkBrowser.this.add(this, "grow 50, push");
        }

        private void setDefaultRelativePath() {
            switch (type) {
                case LOCAL:
                    relativePath = System.getProperty("user.home").replace(File.separator, "/");
                    break;
                case OBJECT:
                    relativePath = homePath;
                    break;
                default:
                    // The remote archive and pages start at the root "/".
                    relativePath = "/";
            }
        }

        private void initComponents() {
            pathSelectorModel = new DefaultComboBoxModel();
            pathSelector = new JComboBox(pathSelectorModel);
            add(pathSelector, "pushx, growx");

            JButton up = new JButton(EditorApplet.icon("parent.png"));
            up.setToolTipText("Opp ett niv\u00e5");
            up.addActionListener(new UpAction());
            add(up);

            fileTable = new VortexTable(Object.class);

            fileTable.setColumnValueProvider(this);
            fileTable.addHeaderValues("Navn", "St\u00f8rrelse", "Endret");

            // Double-click behaviour: a local or server folder becomes the new relativePath and
            // the view is rebuilt. Anything else, and every page, is passed to selectAndClose.
            fileTable.setDefaultAction(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    switch (type) {
                        case LOCAL: {
                            File selected = (File) fileTable.getSelection().iterator().next();
                            if (!selected.isFile()) {
                                relativePath = selected.getAbsolutePath().replace(File.separator, "/");
                                refresh();
                            } else {
                                selectAndClose();
                            }
                            break;
                        }
                        case PAGES: {
                            selectAndClose();
                            break;
                        }
                        default: {
                            TornadoFolderEntry selected = (TornadoFolderEntry) fileTable.getSelection().iterator().next();
                            if (selected.isDirectory()) {
                                // Uses the entry's own server path, not a path joined from
                                // relativePath.
                                relativePath = selected.getPath();
                                refresh();
                            } else {
                                selectAndClose();
                            }
                        }
                    }
                }
            });
            // The item listener below is registered after this first fill, so building the initial
            // combo items does not trigger it.
            setPathTree();
            setEntries();
            add(fileTable.create(), "newline, grow, push, span");

            pathSelector.addItemListener(new ItemListener() {

                @Override
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        // Rebuilds the path from the combo items up to the selected one, with the
                        // padding spaces removed. For "/", "  home" and "    u" at index 2, the
                        // result is "/home/u". No "/" is appended after the root item or after the
                        // last item, and a local drive takes no "/" before it: "C:/Users".
                        StringBuilder path = new StringBuilder();
                        int idx = pathSelector.getSelectedIndex();
                        for (int i = 0; i <= idx; i++) {
                            String element = pathSelectorModel.getElementAt(i).toString();
                            path.append(element.replaceFirst("^ +", ""));
                            if (!element.equals("/") && i != idx) {
                                path.append("/");
                            }
                        }
                        // Only a slash right before a drive letter and colon, followed by "/" or
                        // the end, is dropped. For example, "/C:" becomes "C:", which setEntries
                        // then turns into "C:/".
                        relativePath = type == SELECTOR_TYPE.LOCAL ? path.toString().replaceFirst("^/(?=[A-Za-z]:(/|$))", "") : path.toString();
                        setEntries();
                        fileTable.refresh();
                    }
                }
            });
        }

        public void setType(SELECTOR_TYPE type) {
            this.type = type;
            setDefaultRelativePath();
            // The page list is flat and does not depend on relativePath, so the path combo is only
            // enabled for the folder-based sources.
            pathSelector.setEnabled(type != SELECTOR_TYPE.PAGES);
            refresh();
        }

        /**
         * The order matters: the combo is rebuilt from relativePath first, then entries are loaded
         * for that path, then the table is redrawn.
         */
        public void refresh() {
            setPathTree();
            setEntries();
            fileTable.refresh();
        }

        private void setPathTree() {
            pathSelectorModel.removeAllElements();
            // "/articles/12" gives the items "/", "  articles" and "    12". Empty segments add no
            // item, and "/" alone yields just the root item.
            String[] elements = relativePath.replaceAll("^/", "").split("/");
            pathSelectorModel.addElement("/");
            for (int i = 0; i < elements.length; i++) {
                String element = elements[i];
                if (!"".equals(element)) {
                    String description = pad(i + 1) + element;
                    pathSelectorModel.addElement(description);
                }
            }
            // Selects the deepest item, which is the current folder.
            pathSelector.setSelectedIndex(pathSelector.getItemCount() - 1);
        }

        /**
         * Adds two spaces per level of depth. The combo listener removes them again with its "^ +"
         * pattern.
         */
        private String pad(int i) {
            StringBuilder s = new StringBuilder();
            for (int x = 0; x < i; x++) {
                s.append("  ");
            }
            return s.toString();
        }

        private void setEntries() {
            switch (type) {
                case LOCAL: {
                    // A bare drive such as "C:" gets a slash so that it is opened as the drive's
                    // root folder.
                    if (relativePath.endsWith(":")) {
                        relativePath = relativePath + "/";
                    }

                    entries = new ArrayList();

                    File root = new File(relativePath);

                    // At "/" the file-system roots are listed (the drives on Windows). A path that
                    // is not a directory gives no entries, and the null check covers a listFiles
                    // call that fails.
                    File[] children = (root != null && root.isDirectory()) ? ("/".equals(relativePath) ? File.listRoots() : root.listFiles()) : new File[0];
                    if (children != null && children.length > 0) {
                        entries.addAll(Arrays.asList(children));
                    }

                    ListIterator<File> it = entries.listIterator();
                    while (it.hasNext()) {
                        File file = it.next();
                        // Names starting with "." are hidden here and for server entries. Pages
                        // are not filtered.
                        if (file.getName().startsWith(".")) {
                            it.remove();
                        }
                    }
                    break;
                }
                case PAGES: {
                    entries = Service.tornado.getPages();
                    break;
                }

                default: {
                    // Serves both the article folder and the archive; they differ only in their
                    // starting relativePath.
                    entries = Service.tornado.filesAndFolders(relativePath);

                    ListIterator<TornadoFolderEntry> it = entries.listIterator();
                    while (it.hasNext()) {
                        TornadoFolderEntry file = it.next();
                        if (file.getName().startsWith(".")) {
                            it.remove();
                        }
                    }
                    break;
                }
            }

            fileTable.setEntries(entries);
        }

        @Override
        public Object getColumnValue(int columnIndex, Object entry) {

            switch (type) {

                case LOCAL: {
                    File file = (File) entry;
                    switch (columnIndex) {
                        case 0:
                            try {
                                // A root such as a drive has no parent and an empty name, so its
                                // canonical path is shown instead. If that lookup fails, the empty
                                // name is used.
                                return file.getParent() == null ? file.getCanonicalPath() : file.getName();
                            } catch (IOException e) {
                                return file.getName();
                            }
                        case 1:
                            // Sizes use whole kilobytes by integer division: 1500 bytes shows as
                            // "1kb", and anything under 1024 bytes shows as "0kb".
                            return (!file.isFile()) ? "<DIR>" : (file.length() / 1024 + "kb");
                        default:
                            return DATE_FORMAT.format(new Date(file.lastModified()));
                    }
                }

                case PAGES: {
                    Page page = (Page) entry;
                    switch (columnIndex) {
                        case 0:
                            return page.getTitle();
                        default:
                            // Pages fill only the name column.
                            return "";
                    }
                }

                default: {
                    TornadoFolderEntry file = (TornadoFolderEntry) entry;
                    switch (columnIndex) {
                        case 0:
                            return file.getName();
                        case 1:
                            return (file.isDirectory()) ? "<DIR>" : (file.getSize() / 1024 + "kb");
                        default:
                            // Falls back to the creation date; if both dates are null, the cell is
                            // empty.
                            Date modified = (file.getLastModified() != null) ? file.getLastModified() : file.getCreated();
                            return (modified == null) ? "" : DATE_FORMAT.format(modified);
                    }
                }
            }
        }

        @Override
        public List<Class> getColumnClasses() {
            // Every column is a String, because sizes and dates are already formatted by
            // getColumnValue.
            return Arrays.asList(new Class[]{String.class, String.class, String.class});
        }

        private class UpAction implements ActionListener {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Cuts off the last segment: "/articles/12" becomes "/articles", "/articles"
                // becomes "", which setPathTree shows as the root, and "C:/Users" becomes "C:".
                relativePath = relativePath.substring(0, relativePath.lastIndexOf("/"));
                refresh();
            }
        }
    }

    /**
     * Returns path as set by selectAndClose, or null if nothing was ever chosen.
     */
    public String getResultingURL() {
        return path;
    }

    /**
     * True only after the cancel button; closing the dialog any other way leaves it false.
     */
    public boolean isActionCancelled() {
        return cancelled;
    }
}
