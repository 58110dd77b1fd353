/*
 * Shows a modal dialog for picking an image from the local disk, from the server folder matching
 * the editor's home path, or from the whole remote file archive, then inserts it into the HTML
 * editor. Toggle buttons at the top pass a source type to the inner FileListSelector. That
 * selector resets its path, rebuilds a combo box of path levels, reloads the table rows and
 * refreshes the table. The user moves between folders with the combo box, the up button or the
 * table's default action, and the selection listener draws a preview. A chosen file, or the OK
 * button, goes to selectAndClose, which inserts the image and hides the dialog; fileTable and
 * preview are shared by the outer and inner classes.
 */
package no.cylatra.editor.applet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import javax.imageio.ImageIO;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import no.cylatra.domain.TornadoFile;
import no.cylatra.domain.TornadoFolderEntry;
import no.cylatra.remoting.services.Service;

import sferyx.administration.editors.HTMLEditor;

public class ImageBrowser extends JDialog {


    /**
     * One shared static formatter, pattern day.month.four-digit year, used for the date column of
     * both local and remote rows.
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");

    private JLabel preview;
    private JToggleButton localButton;
    private JToggleButton objectButton;
    /**
     * objectButton stays null when the home path has no matching server folder, so every use of it
     * checks for null first.
     */
    private JToggleButton remoteButton;
    /**
     * Created by FileListSelector.initComponents, and read here by selectAndClose and by the
     * selector's listeners.
     */
    private VortexTable fileTable;
    private HTMLEditor editor;
    private String homePath;
    private FileListSelector fileListSelector;


    /**
     * Each constant's description is the label on its toggle button, and the constant is stored on
     * that button as the "type" client property for BrowseSelectAction to read back.
     */
    enum SELECTOR_TYPE {
        LOCAL("Lokalt bilde"), OBJECT("Bilder til artikkel"), REMOTE("Filarkivet");

        private String description;

        SELECTOR_TYPE(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }


    public ImageBrowser(HTMLEditor editor, String homePath) {
        this.editor = editor;
        // Only a leading "/files" and one trailing slash are removed, so "/files/a/b/" becomes
        // "/a/b"; this form is what the folder lookup and the OBJECT start path use.
        this.homePath = homePath.replaceAll("^/files", "").replaceAll("/$", "");
        setTitle("Sett inn bilde");
        setModal(true);
        setSize(1024, 600);
        setLocationRelativeTo(editor);
        initComponents();
    }

    private void initComponents() {
        setLayout(new MigLayout());
        // The browse buttons must exist before the file list is built, because FileListSelector's
        // constructor reads objectButton to pick its starting type.
        add(createBrowseSelector(), "span");
        fileListSelector = createFileListSelector();
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, fileListSelector, createImagePreview());
        split.setOneTouchExpandable(true);
        split.setResizeWeight(0.2d);
        add(split, "grow, push");
        add(createButtons(), "newline, span, align right, pushx");
    }

    private JPanel createButtons() {
        JPanel buttons = new JPanel();
        JButton cancel = new JButton("Avbryt");
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        JButton ok = new JButton("OK");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selectAndClose();
            }
        });
        buttons.add(cancel);
        buttons.add(ok);
        return buttons;
    }


    private JComponent createBrowseSelector() {
        JPanel panel = new JPanel();
        panel.setLayout(new MigLayout("ins 0"));
        this.localButton = new JToggleButton(SELECTOR_TYPE.LOCAL.getDescription(), EditorApplet.icon("computer48.png"));
        localButton.putClientProperty("type", SELECTOR_TYPE.LOCAL);
        panel.add(localButton);
        localButton.addActionListener(new BrowseSelectAction(localButton));

        // The article-images source is offered only when the home path resolves to an existing
        // server folder, and it is then the preselected source; otherwise the local disk is
        // preselected.
        if (Service.tornado.folderByPath(homePath) != null) {
            this.objectButton = new JToggleButton(SELECTOR_TYPE.OBJECT.getDescription(), EditorApplet.icon("article48.png"));
            objectButton.putClientProperty("type", SELECTOR_TYPE.OBJECT);
            panel.add(objectButton);
            objectButton.addActionListener(new BrowseSelectAction(objectButton));
            objectButton.setSelected(true);
        } else {
            localButton.setSelected(true);
        }

        this.remoteButton = new JToggleButton(SELECTOR_TYPE.REMOTE.getDescription(), EditorApplet.icon("network48.png"));
        remoteButton.putClientProperty("type", SELECTOR_TYPE.REMOTE);
        panel.add(remoteButton);
        remoteButton.addActionListener(new BrowseSelectAction(remoteButton));



        return panel;
    }

    /**
     * The buttons are not in a ButtonGroup, so this listener keeps exactly one of them selected by
     * clearing all of them and then selecting its own, before switching the list to that button's
     * type.
     */
    class BrowseSelectAction implements ActionListener {
        private JToggleButton component;

        public BrowseSelectAction(JToggleButton component) {
            this.component = component;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            remoteButton.setSelected(false);
            localButton.setSelected(false);
            if (objectButton != null) objectButton.setSelected(false);
            component.setSelected(true);
            fileListSelector.setType((SELECTOR_TYPE) component.getClientProperty("type"));
        }
    }

    private FileListSelector createFileListSelector() {
        return new FileListSelector();
    }

    private JComponent createImagePreview() {
        this.preview = new JLabel();
        return new JScrollPane(preview);
    }


    private class FileListSelector extends JPanel implements ColumnValueProvider {

        private SELECTOR_TYPE type;
        private String relativePath;
        private JComboBox pathSelector;
        private DefaultComboBoxModel pathSelectorModel;
        /**
         * Holds File objects for LOCAL and TornadoFolderEntry objects for the other types, so the
         * casts in the listeners and getColumnValue depend on type matching the current entries.
         */
        private List entries;


        public FileListSelector() {
            setLayout(new MigLayout("ins 0"));

            // The starting type follows whichever toggle createBrowseSelector preselected.
            if (objectButton != null && objectButton.isSelected()) this.type = SELECTOR_TYPE.OBJECT; else this.type = SELECTOR_TYPE.LOCAL;

            setDefaultRelativePath();

            initComponents();
            ImageBrowser.this.add(this, "grow 50, push");
        }

        private void setDefaultRelativePath() {
            switch(type) {
                case LOCAL:
                    // Separators are turned into "/" so the path splits the same way as remote
                    // paths, e.g. "C:\Users\me" becomes "C:/Users/me".
                    this.relativePath = System.getProperty("user.home").replace(File.separator, "/");
                    break;

                case OBJECT:
                    this.relativePath = homePath;
                    break;

                // REMOTE starts at the archive root.
                default:
                    this.relativePath = "/";
                    break;
            }
        }

        private void initComponents() {
            this.pathSelectorModel = new DefaultComboBoxModel();
            this.pathSelector = new JComboBox(pathSelectorModel);
            add(pathSelector, "pushx, growx");
            JButton up = new JButton(EditorApplet.icon("parent.png"));
            up.setToolTipText("Opp ett nivå");
            up.addActionListener(new UpAction());
            add(up);

            fileTable = new VortexTable<>(Object.class);
            fileTable.setColumnValueProvider(this);
            fileTable.addHeaderValues("Navn", "Størrelse", "Endret");
            fileTable.setDefaultAction(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Both branches take only the first selected row: a folder becomes the new
                    // path and the view reloads, while a file is inserted and the dialog closes.
                    switch(type) {
                        case LOCAL:
                            File selected = (File)fileTable.getSelection().iterator().next();
                            if (!selected.isFile()) {
                                relativePath = selected.getAbsolutePath().replace(File.separator, "/");
                                refresh();
                            } else {
                                selectAndClose();
                            }
                            break;

                        default:
                            TornadoFolderEntry remoteFile = (TornadoFolderEntry)fileTable.getSelection().iterator().next();
                            if (remoteFile.isDirectory()) {
                                relativePath = remoteFile.getPath();
                                refresh();
                            } else {
                                selectAndClose();
                            }
                            break;
                    }
                }
            });

            fileTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

                public void valueChanged(final ListSelectionEvent e) {
                    try {
                        // Events fired while a selection is still being dragged are skipped, so
                        // the preview loads only once the selection settles.
                        if (e.getValueIsAdjusting()) return;

                        URL url = null;
                        List selection = fileTable.getSelection();
                        if (!selection.isEmpty()) {
                            Object selected = fileTable.getSelection().iterator().next();

                            // Local files get a preview only when their name passes isImage;
                            // remote entries get one only when their class is exactly TornadoFile,
                            // so folders and other entry classes clear the preview.
                            if (selected instanceof File) {
                                File selectedFile = (File)selected;
                                if (EditorApplet.isImage(selectedFile.getName())) {
                                    url = selectedFile.toURI().toURL();
                                }
                            } else if (TornadoFile.class.equals(selected.getClass())) {
                                TornadoFile tornadoFile = (TornadoFile)selected;
                                // The remote preview URL is the user's host plus "/files" plus the
                                // entry path, the same prefix that the constructor removes from
                                // homePath.
                                url = new URL("http://" + EditorApplet.user.getHost() + "/files" + tornadoFile.getPath());
                                
                            }

                            if (url != null) {
                                final URL finalUrl = url;
                                // Setting the icon is posted to the event queue rather than done
                                // inside the listener.
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        preview.setIcon(new ImageIcon(finalUrl));
                                    }
                                });
                            } else {
                                preview.setIcon(null);
                            }
                        } else {
                            preview.setIcon(null);
                        }
                    } catch(Exception ex) {
                        // Muligens ugyldig URL eller fil
                        ex.printStackTrace();
                        preview.setIcon(null);
                    }
                }
            });



            // The combo is filled and the rows loaded before the item listener is added, so this
            // first fill does not go through that listener.
            setPathTree();
            setEntries();
            add(fileTable.create(), "newline, grow, push, span");

            pathSelector.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        StringBuilder path = new StringBuilder();
                        int idx = pathSelector.getSelectedIndex();
                        // This rebuilds the path from the combo items up to the selected one. With
                        // the items "/", "  home", "    user" and index 2 selected, the result is
                        // "/home/user". The indent spaces are stripped, and no slash follows the
                        // root or the last element. A local drive takes no slash before it: "C:/Users".
                        for(int i=0; i<=idx; i++) {
                            String element = pathSelectorModel.getElementAt(i).toString();
                            path.append(element.replaceFirst("^ +", ""));

                            // The root item "/" already ends in a slash, so nothing is added after
                            // it.
                            if (!element.equals("/")) {
                                if (i != idx) path.append("/");
                            }
                        }
                        // The drive-letter cleanup applies only to LOCAL, since remote paths never
                        // carry a drive.
                        relativePath = type == SELECTOR_TYPE.LOCAL ? path.toString().replaceFirst("^/(?=[A-Za-z]:(/|$))", "") : path.toString();
                        setEntries();
                        fileTable.refresh();
                    }
                }
            });
        }

        /**
         * Changing the source always throws away the current folder and starts again at that
         * source's default path.
         */
        public void setType(SELECTOR_TYPE type) {
            this.type = type;
            setDefaultRelativePath();
            refresh();
        }

        public void refresh() {
            setPathTree();
            setEntries();
            fileTable.refresh();
        }

        private void setPathTree() {
            pathSelectorModel.removeAllElements();
            // One item per path level, indented by its depth: "/home/user" gives "/", "  home"
            // (two spaces) and "    user" (four spaces). Empty pieces from doubled slashes are
            // skipped, but the depth still follows their position in the split.
            String[] elements = this.relativePath.replaceAll("^/","").split("/");
            pathSelectorModel.addElement("/");

            for(int i=0; i<elements.length; i++) {
                String element = elements[i];
                if (!"".equals(element)) {
                    String description = pad(i + 1) + element;
                    pathSelectorModel.addElement(description);
                }
            }
            // The deepest level, the current folder, is left selected.
            pathSelector.setSelectedIndex(pathSelector.getItemCount() - 1);
        }

        private String pad(int i) {
            StringBuilder s = new StringBuilder();
            for(int x=0; x<i; x++) {
                s.append("  ");
            }
            return s.toString();
        }

        private void setEntries() {
            switch(type) {
                case LOCAL:
                    // Litt ufint...
                    if (relativePath.endsWith(":")) {
                        relativePath = relativePath + "/";
                    }
                    entries = new ArrayList();
                    File root = new File(relativePath);
                    // The path "/" lists the file-system roots rather than a folder's children; a
                    // path that is not a folder gives an empty list, and a null from listFiles
                    // adds nothing.
                    File[] children = (root != null && root.isDirectory()) ?
                            (("/".equals(relativePath)) ? File.listRoots() : root.listFiles()) :
                            new File[0];
                    if (children != null && children.length > 0) {
                        entries.addAll(Arrays.asList(children));
                    }
                    ListIterator<File> it = entries.listIterator();
                    // Filtering is skipped at "/" and at any root, since a root has no parent, so
                    // there every entry is listed. Inside a folder, non-image files and names
                    // starting with "." are removed, while sub-folders stay.
                    if (!"/".equals(relativePath) && root.getParent() != null) {
                        while(it.hasNext()) {
                            File file = it.next();
                            if ((file.isFile() && !EditorApplet.isImage(file.getName())) || file.getName().startsWith(".")) {
                                it.remove();
                            }
                        }
                    }

                    break;

                default:
                    // Entries are removed from the returned list through its iterator, so
                    // filesAndFolders must return a list that supports removal.
                    entries = Service.tornado.filesAndFolders(relativePath);
                    ListIterator<TornadoFolderEntry> it2 = entries.listIterator();
                    while(it2.hasNext()) {
                        TornadoFolderEntry file = it2.next();
                        // Kept are folders and image files whose names do not start with ".";
                        // everything else is removed.
                        if ((file.isDirectory() || EditorApplet.isImage(file.getName())) && !file.getName().startsWith(".")) {
                            continue;
                        } else {
                            it2.remove();
                        }
                    }
                    break;
            }

            // The same list object backs the table, so getColumnValue receives these entries one
            // by one.
            fileTable.setEntries(entries);
        }


        @Override
        public Object getColumnValue(int columnIndex, Object entry) {
            switch(type) {
                case LOCAL:
                    File file = (File)entry;
                    switch(columnIndex) {
                        case 0:
                            try {
                                // A root has no parent and getName returns an empty string for it,
                                // so roots show their canonical path, with the plain name as
                                // fallback if that lookup fails.
                                return (file.getParent() == null) ? file.getCanonicalPath() : file.getName();
                            } catch(IOException e) {
                                return file.getName();
                            }
                        case 1:
                            // Size is whole kilobytes by integer division: 1500 bytes shows as
                            // "1kb" and anything under 1024 as "0kb".
                            return (!file.isFile()) ? "<DIR>" : file.length() / 1024 + "kb";
                        default:            // Alt annet er dato
                            return DATE_FORMAT.format(new Date(file.lastModified()));
                    }


                default:
                    TornadoFolderEntry f = (TornadoFolderEntry) entry;
                    switch(columnIndex) {
                        case 0:
                            return f.getName();
                        case 1:
                            return (f.isDirectory()) ? "<DIR>" : f.getSize() / 1024 + "kb";
                        default:            // Alt annet er dato
                            // The last-modified date is preferred, then the creation date; if both
                            // are null the cell is empty.
                            Date modified = f.getLastModified() != null ? f.getLastModified() : f.getCreated();
                            return (modified == null) ? "" : DATE_FORMAT.format(modified);
                    }

            }
        }

        @Override
        public List<Class> getColumnClasses() {
            // All three columns are strings, the size and the date included, since getColumnValue
            // formats them already.
            return Arrays.asList(String.class, String.class, String.class);
        }



        private class UpAction implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                // Cuts the path at its last slash, so "/home/user" becomes "/home", and then
                // rebuilds the combo and the rows.
                relativePath = relativePath.substring(0, relativePath.lastIndexOf("/"));
                refresh();
            }
        }
    }

    /**
     * With no selection it only clears the preview and the dialog stays open.
     */
    private void selectAndClose() {
        List selection = fileTable.getSelection();
        if (selection.isEmpty()) {
            preview.setIcon(null);
        } else {
            try {
                Object selected = fileTable.getSelection().iterator().next();
                if (selected instanceof File) {
                    File selectedFile = (File)selected;
                    // A local image is read fully to learn its width: wider than 640 pixels, it is
                    // inserted as an img tag fixed at width 640; otherwise as a plain image.
                    // Either way it points at the local file URL.
                    BufferedImage image = ImageIO.read(selectedFile);
                    String path = selectedFile.toURI().toURL().toString();
                    if (image.getWidth() > 640) {
                        editor.insertContent("<img width=\"640\" src=\"" + path + "\"/>");
                    } else {
                        editor.insertImage(path);
                    }
                } else if (TornadoFile.class.equals(selected.getClass())) {
                    TornadoFile tornadoFile = (TornadoFile)selected;
                    // Remote images are inserted by the site path "/files" plus the entry path,
                    // not the full host URL used for the preview.
                    String path = "/files" + tornadoFile.getPath();
                    editor.insertImage(path);
                }
                // The dialog is hidden whenever no exception is thrown, even when the selection
                // was a folder and nothing was inserted.
                setVisible(false);
            } catch(Exception ex) {
                // On any failure an error message is shown, with the exception text as the window
                // title, and the dialog stays open.
                JOptionPane.showMessageDialog(null, "Feil under lagring av bilder", ex.getMessage(), JOptionPane.ERROR_MESSAGE);
            }
        }
    }




}
