/*
 * Modal Swing dialog that edits the properties of one image element in an HTMLEditor document. On
 * construction it records the element's text range and reads its tag, HTML attributes and CSS
 * properties into the attrs and styles maps, which seed the text fields. Focus and action
 * listeners keep the styles map, the side fields and the style text field in step in both
 * directions, and keep width and height in proportion through widthFactor. Save folds the side
 * fields into styles, removes the element's range from the document and passes rebuilt markup to
 * the editor. "Set actual size" reads the image on a worker thread and posts the result back to
 * the event thread.
 */
package no.cylatra.editor.applet;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;

import net.miginfocom.swing.MigLayout;

import no.cylatra.common.util.Strings;

import sferyx.administration.editors.HTMLEditor;

/**
 * Edit picture properties
 */
public class PictureEditor extends JDialog implements ActionListener {

    private JTextField cssClass;
    private JTextField src;
    private JTextField alt;
    private JTextField style;
    private JTextField title;
    private JTextField leftMargin;
    private JTextField rightMargin;
    private JTextField topMargin;
    private JTextField bottomMargin;
    private JTextField leftPadding;
    private JTextField rightPadding;
    private JTextField topPadding;
    private JTextField bottomPadding;
    private JTextField width;
    private JTextField height;
    private JCheckBox constrainProportions;
    private JComboBox alignment;
    /**
     * Width divided by height. It stays null until both dimension fields parse as numbers. It is
     * set only at startup and by "Set actual size", so typing new dimensions keeps the earlier
     * ratio.
     */
    private Float widthFactor;
    /**
     * HTML attribute name to value. extract fills it, and set() overwrites or removes entries from
     * the fields while buildContent runs. Because it is a HashMap, attributes are written out in
     * no fixed order.
     */
    private HashMap<String, String> attrs = new HashMap<String, String>();
    /**
     * CSS property to value, shared by every listener. The side fields, the alignment box and the
     * style text field are all views of this map, and printStyle renders it.
     */
    private HashMap<String, String> styles = new HashMap<String, String>();
    /**
     * Starts as the edited leaf. After each edit of the style field, createDummyElement replaces
     * it with an element parsed from rebuilt markup, so later extract calls read that copy.
     */
    private Element element;
    private HTMLEditor editor;
    /**
     * Captured once in the constructor. actionPerformed removes exactly this range from the
     * document.
     */
    int startOffset;
    int endOffset;
    /**
     * Tag name found by extract, used as the element name in buildContent.
     */
    private String tag;
    private Document document;

    /**
     * Copies the offsets and document before initComponents runs, because extract, called from
     * there, needs element. The dialog is application-modal, so showing it blocks the caller until
     * Save or close hides it.
     */
    public PictureEditor(AbstractDocument.LeafElement element, HTMLEditor editor) {
        super(new JFrame(), "Image properties", true);
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        this.element = element;
        this.editor = editor;
        startOffset = element.getStartOffset();
        endOffset = element.getEndOffset();
        document = element.getDocument();
        setMinimumSize(new Dimension(420, 350));
        initComponents();
    }

    /**
     * extract must run first, because most fields are filled from attrs and styles. The style
     * field is first set to the raw style attribute and then replaced by printStyle(). The final
     * updateInputs and updateWidthFactor calls spread margin and padding into the side fields and
     * compute the starting ratio.
     */
    private void initComponents() {
        setLayout(new MigLayout());

        extract();
        add(new JLabel("Alignment"));
        // Indexes 0, 1 and 2 stand for no float, float left and float right. AlignmentListener and
        // updateInputs depend on this order.
        alignment = new JComboBox(new Object[]{"-- Not set --", "Left", "Right"});
        alignment.addActionListener(new AlignmentListener());
        add(alignment, "span");

        add(new JLabel("Dimensions"));
        width = new JTextField();
        width.addFocusListener(new WidthListener());
        width.setText(attrs.get("width"));
        add(width, "w 50px!, split");
        add(new JLabel("X"), "split");
        height = new JTextField();
        height.addFocusListener(new HeightListener());
        height.setText(attrs.get("height"));
        add(height, "w 50px!, split");
        add(new JLabel("px"), "split");
        JButton setActual = new JButton("Set actual size");
        setActual.addActionListener(new SetActualSizeAction());
        add(setActual, "split");
        add(new JLabel(""), "newline");

        constrainProportions = new JCheckBox();
        constrainProportions.setSelected(true);
        constrainProportions.setText("Keep aspect");
        add(constrainProportions, "span");

        // A placeholder label fills the first cell, and the box spans the next 10 columns and 3
        // rows. The Margin and Padding labels on the following rows then line up with the box's
        // second and third rows of fields.
        add(new JLabel("<html>&nbsp;"), "");
        JPanel box = new JPanel(new MigLayout("ins 0"));
        add(box, "span 10 3");
        add(new JLabel("Margin"), "newline");
        add(new JLabel("Padding"), "newline");
        box.add(new JLabel("Top"));
        box.add(new JLabel("Right"));
        box.add(new JLabel("Bottom"));
        box.add(new JLabel("Left"));
        box.add(topMargin = new JTextField(), "newline, w 50px");
        box.add(rightMargin = new JTextField(), "w 50px");
        box.add(bottomMargin = new JTextField(), "w 50px");
        box.add(leftMargin = new JTextField(), "w 50px");
        box.add(topPadding = new JTextField(), "newline, w 50px");
        box.add(rightPadding = new JTextField(), "w 50px");
        box.add(bottomPadding = new JTextField(), "w 50px");
        box.add(leftPadding = new JTextField(), "w 50px");

        FocusListener updateMarginListener = new UpdateMarginListener();
        topMargin.addFocusListener(updateMarginListener);
        rightMargin.addFocusListener(updateMarginListener);
        bottomMargin.addFocusListener(updateMarginListener);
        leftMargin.addFocusListener(updateMarginListener);

        FocusListener updatePaddingListener = new UpdatePaddingListener();
        topPadding.addFocusListener(updatePaddingListener);
        rightPadding.addFocusListener(updatePaddingListener);
        bottomPadding.addFocusListener(updatePaddingListener);
        leftPadding.addFocusListener(updatePaddingListener);

        add(new JLabel("SRC"), "newline");
        src = new JTextField();
        src.setText(attrs.get("src"));
        add(src, "growx, pushx, span");

        add(new JLabel("Title"));
        title = new JTextField();
        title.setText(attrs.get("title"));
        add(title, "growx, pushx, span");

        add(new JLabel("Alternative text"));
        alt = new JTextField();
        alt.setText(attrs.get("alt"));
        add(alt, "growx, pushx, span");


        add(new JLabel("CSS Classes"));
        cssClass = new JTextField();
        cssClass.setText(attrs.get("class"));
        add(cssClass, "growx, pushx, span");

        add(new JLabel("CSS Styles"));
        style = new JTextField();
        style.setText(attrs.get("style"));
        style.addFocusListener(new StyleListener());
        add(style, "growx, pushx, span");
        style.addFocusListener(new UpdateInputsListener());
        style.setText(printStyle());

        JButton save = new JButton("Save");
        save.addActionListener(this);
        add(save, "align right, span");

        getRootPane().setDefaultButton(save);

        updateInputs();
        updateWidthFactor();
    }

    /**
     * For example, 400 and 200 give 2.0. Text that does not parse leaves the previous factor
     * unchanged. A height of "0" gives Infinity rather than an exception, since this is float
     * division.
     */
    private void updateWidthFactor() {
        if(!isEmpty(width) && !isEmpty(height)) {
            try {
                Float w = Float.valueOf(width.getText());
                Float h = Float.valueOf(height.getText());
                widthFactor = w / h;
            } catch(Exception ignored) {
            }
        }
    }

    /**
     * Refills the side fields from styles, first from the longhands and then from any shorthand,
     * which overrides them. The shorthand is then collapsed back into styles, and the alignment
     * box is set from float.
     */
    private void updateInputs() {
        clear(topMargin, rightMargin, bottomMargin, leftMargin);
        clear(topPadding, rightPadding, bottomPadding, leftPadding);

        if(styles.containsKey("margin-top")) {
            topMargin.setText(styles.get("margin-top"));
        }
        if(styles.containsKey("margin-right")) {
            rightMargin.setText(styles.get("margin-right"));
        }
        if(styles.containsKey("margin-bottom")) {
            bottomMargin.setText(styles.get("margin-bottom"));
        }
        if(styles.containsKey("margin-left")) {
            leftMargin.setText(styles.get("margin-left"));
        }
        // Tokens follow CSS order: top, right, bottom, left. For example, "10px 20px" sets top and
        // bottom to 10px and right and left to 20px. More than four tokens leaves the fields as
        // the longhands set them.
        if(styles.containsKey("margin")) {
            String[] elements = styles.get("margin").split("\\s+");
            switch (elements.length) {
                case 1:
                    topMargin.setText(elements[0]);
                    rightMargin.setText(elements[0]);
                    bottomMargin.setText(elements[0]);
                    leftMargin.setText(elements[0]);
                    break;
                case 2:
                    topMargin.setText(elements[0]);
                    rightMargin.setText(elements[1]);
                    bottomMargin.setText(elements[0]);
                    leftMargin.setText(elements[1]);
                    break;
                case 3:
                    topMargin.setText(elements[0]);
                    rightMargin.setText(elements[1]);
                    bottomMargin.setText(elements[2]);
                    leftMargin.setText(elements[1]);
                    break;
                case 4:
                    topMargin.setText(elements[0]);
                    rightMargin.setText(elements[1]);
                    bottomMargin.setText(elements[2]);
                    leftMargin.setText(elements[3]);
                    break;
            }
        }
        // The checks run from shortest to longest shorthand, so the most compact form wins. If all
        // four sides are "5px", the result is "margin: 5px". An empty side gives no shorthand, and
        // only the four-value branch leaves any margin-* longhands in place.
        if(isEqual(topMargin, rightMargin, bottomMargin, leftMargin)) {
            removeStyles("margin-top", "margin-right", "margin-bottom", "margin-left");
            styles.put("margin", topMargin.getText());
        } else if(isEqual(topMargin, bottomMargin) && isEqual(rightMargin, leftMargin)) {
            removeStyles("margin-top", "margin-right", "margin-bottom", "margin-left");
            styles.put("margin", spaceSeparate(topMargin, rightMargin));
        } else if(!isEmpty(topMargin) && !isEmpty(bottomMargin) && isEqual(rightMargin, leftMargin)) {
            removeStyles("margin-top", "margin-right", "margin-bottom", "margin-left");
            styles.put("margin", spaceSeparate(topMargin, rightMargin, bottomMargin));
        } else if(!isEmpty(topMargin) && !isEmpty(rightMargin) && !isEmpty(bottomMargin) && !isEmpty(leftMargin)) {
            styles.put("margin", spaceSeparate(topMargin, rightMargin, bottomMargin, leftMargin));
        }


        if(styles.containsKey("padding-top")) {
            topPadding.setText(styles.get("padding-top"));
        }
        if(styles.containsKey("padding-right")) {
            rightPadding.setText(styles.get("padding-right"));
        }
        if(styles.containsKey("padding-bottom")) {
            bottomPadding.setText(styles.get("padding-bottom"));
        }
        if(styles.containsKey("padding-left")) {
            leftPadding.setText(styles.get("padding-left"));
        }
        if(styles.containsKey("padding")) {
            String[] elements = styles.get("padding").split("\\s+");
            switch (elements.length) {
                case 1:
                    topPadding.setText(elements[0]);
                    rightPadding.setText(elements[0]);
                    bottomPadding.setText(elements[0]);
                    leftPadding.setText(elements[0]);
                    break;
                case 2:
                    topPadding.setText(elements[0]);
                    rightPadding.setText(elements[1]);
                    bottomPadding.setText(elements[0]);
                    leftPadding.setText(elements[1]);
                    break;
                case 3:
                    topPadding.setText(elements[0]);
                    rightPadding.setText(elements[1]);
                    bottomPadding.setText(elements[2]);
                    leftPadding.setText(elements[1]);
                    break;
                case 4:
                    topPadding.setText(elements[0]);
                    rightPadding.setText(elements[1]);
                    bottomPadding.setText(elements[2]);
                    leftPadding.setText(elements[3]);
                    break;
            }
        }
        // Applies the same shortest-form collapse as for margin.
        if(isEqual(topPadding, rightPadding, bottomPadding, leftPadding)) {
            removeStyles("padding-top", "padding-right", "padding-bottom", "padding-left");
            styles.put("padding", topPadding.getText());
        } else if(isEqual(topPadding, bottomPadding) && isEqual(rightPadding, leftPadding)) {
            removeStyles("padding-top", "padding-right", "padding-bottom", "padding-left");
            styles.put("padding", spaceSeparate(topPadding, rightPadding));
        } else if(!isEmpty(topPadding) && !isEmpty(bottomPadding) && isEqual(rightPadding, leftPadding)) {
            removeStyles("padding-top", "padding-right", "padding-bottom", "padding-left");
            styles.put("padding", spaceSeparate(topPadding, rightPadding, bottomPadding));
        } else if(!isEmpty(topPadding) && !isEmpty(rightPadding) && !isEmpty(bottomPadding) && !isEmpty(leftPadding)) {
            styles.put("padding", spaceSeparate(topPadding, rightPadding, bottomPadding, leftPadding));
        }

        // With no float key, the alignment box keeps its current selection.
        if(styles.containsKey("float")) {
            if("right".equals(styles.get("float"))) {
                alignment.setSelectedIndex(2);
            } else if("left".equals(styles.get("float"))) {
                alignment.setSelectedIndex(1);
            } else {
                alignment.setSelectedIndex(0);
            }
        }
    }

    private void clear(JTextField... fields) {
        for(JTextField field : fields) {
            field.setText("");
        }
    }

    /**
     * Compares each other field against first. An empty other field gives false, but first itself
     * is not tested for emptiness, and with no others the result is true. For example, "5px",
     * "5px", "", "5px" gives false.
     */
    private boolean isEqual(JTextField first, JTextField... others) {
        String value = first.getText();
        for(JTextField field : others) {
            if(Strings.isEmpty(field.getText()) || !field.getText().equals(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rebuilds margin from the four fields after clearing every margin key. If any side is empty,
     * only the filled sides are written as longhands, and nothing is written if all are empty.
     * Otherwise the shortest shorthand is chosen: 1px, 2px, 3px, 2px gives "margin: 1px 2px 3px".
     * The style text field is then refreshed.
     */
    private void updateMarginStyle() {
        removeStyles("margin", "margin-top", "margin-right", "margin-bottom", "margin-left");
        if(isEmpty(topMargin) || isEmpty(rightMargin) || isEmpty(bottomMargin) || isEmpty(leftMargin)) {
            if(!isEmpty(topMargin) || !isEmpty(rightMargin) || !isEmpty(bottomMargin) || !isEmpty(leftMargin)) {
                if(!isEmpty(topMargin)) {
                    styles.put("margin-top", topMargin.getText());
                }
                if(!isEmpty(rightMargin)) {
                    styles.put("margin-right", rightMargin.getText());
                }
                if(!isEmpty(bottomMargin)) {
                    styles.put("margin-bottom", bottomMargin.getText());
                }
                if(!isEmpty(leftMargin)) {
                    styles.put("margin-left", leftMargin.getText());
                }
            }
        } else {
            if(isEqual(topMargin, rightMargin, bottomMargin, leftMargin)) {
                styles.put("margin", spaceSeparate(topMargin));
            } else if(isEqual(topMargin, bottomMargin) && isEqual(rightMargin, leftMargin)) {
                styles.put("margin", spaceSeparate(topMargin, rightMargin));
            } else if(isEqual(rightMargin, leftMargin)) {
                styles.put("margin", spaceSeparate(topMargin, rightMargin, bottomMargin));
            } else {
                styles.put("margin", spaceSeparate(topMargin, rightMargin, bottomMargin, leftMargin));
            }
        }
        style.setText(printStyle());
    }

    /**
     * Same rules as updateMarginStyle, applied to the padding fields and keys.
     */
    private void updatePaddingStyle() {
        removeStyles("padding", "padding-top", "padding-right", "padding-bottom", "padding-left");
        if(isEmpty(topPadding) || isEmpty(rightPadding) || isEmpty(bottomPadding) || isEmpty(leftPadding)) {
            if(!isEmpty(topPadding) || !isEmpty(rightPadding) || !isEmpty(bottomPadding) || !isEmpty(leftPadding)) {
                if(!isEmpty(topPadding)) {
                    styles.put("padding-top", topPadding.getText());
                }
                if(!isEmpty(rightPadding)) {
                    styles.put("padding-right", rightPadding.getText());
                }
                if(!isEmpty(bottomPadding)) {
                    styles.put("padding-bottom", bottomPadding.getText());
                }
                if(!isEmpty(leftPadding)) {
                    styles.put("padding-left", leftPadding.getText());
                }
            }
        } else {
            if(isEqual(topPadding, rightPadding, bottomPadding, leftPadding)) {
                styles.put("padding", spaceSeparate(topPadding));
            } else if(isEqual(topPadding, bottomPadding) && isEqual(rightPadding, leftPadding)) {
                styles.put("padding", spaceSeparate(topPadding, rightPadding));
            } else if(isEqual(rightPadding, leftPadding)) {
                styles.put("padding", spaceSeparate(topPadding, rightPadding, bottomPadding));
            } else {
                styles.put("padding", spaceSeparate(topPadding, rightPadding, bottomPadding, leftPadding));
            }
        }
        style.setText(printStyle());
    }

    private boolean isEmpty(JTextField field) {
        return Strings.isEmpty(field.getText());
    }

    /**
     * Joins the field texts with single spaces. For example, "1px" and "2px" give "1px 2px".
     */
    public String spaceSeparate(JTextField... fields) {
        StringBuilder s = new StringBuilder();
        for(JTextField field : fields) {
            if(s.length() > 0) {
                s.append(" ");
            }
            s.append(field.getText());
        }
        return s.toString();
    }

    /**
     * Save handler. Folding the side fields into styles here also covers edits that have not yet
     * triggered a focus-lost event, such as pressing Enter on the default button. The old
     * element's range is removed before the rebuilt markup is handed to the editor.
     */
    public void actionPerformed(ActionEvent e) {
        try {
            updateMarginStyle();
            updatePaddingStyle();

            document.remove(startOffset, endOffset - startOffset);
            editor.insertContent(buildContent());
        } catch(Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(null, ex.getMessage(), "Feil under lagring av bilde", JOptionPane.ERROR_MESSAGE);
        }
        // The dialog is hidden even when saving throws, after the error is shown.
        setVisible(false);
    }

    /**
     * Renders styles as "key: value" pairs joined by "; " in map order. An empty map gives an
     * empty string.
     */
    private String printStyle() {
        StringBuilder s = new StringBuilder();
        for(String key : styles.keySet()) {
            if(s.length() > 0) {
                s.append("; ");
            }
            s.append(key).append(": ").append(styles.get(key));
        }
        return s.toString();
    }

    /**
     * Copies the fields into attrs first, so an emptied field drops its attribute. It then writes
     * each attribute as key="value" with a trailing space, adds a style attribute when styles is
     * non-empty, and closes the tag with "/>". For example, it can produce <img src="a.png"
     * style="float: left"/>.
     */
    private String buildContent() {
        set(cssClass, "class");
        set(title, "title");
        set(alt, "alt");
        set(src, "src");
        set(width, "width");
        set(height, "height");
        StringBuilder s = new StringBuilder();
        s.append("<").append(tag).append(" ");
        for(String key : attrs.keySet()) {
            s.append(key).append("=\"").append(attrs.get(key)).append("\" ");
        }
        if(!styles.isEmpty()) {
            s.append(" style=\"").append(printStyle()).append("\"");
        }
        s.append("/>");
        return s.toString();
    }

    /**
     * An empty field removes the attribute, and anything else replaces it.
     */
    private void set(JTextField field, String attr) {
        if(Strings.isEmpty(field.getText())) {
            attrs.remove(attr);
        } else {
            attrs.put(attr, field.getText());
        }
    }

    /**
     * Walks the element's attribute keys. A StyleConstants key whose value is an HTML.Tag gives
     * the tag name, HTML.Attribute keys go to attrs, and CSS.Attribute keys go to styles. Neither
     * map is cleared here, so repeated calls merge into what is already there.
     */
    private void extract() {
        Enumeration names = element.getAttributes().getAttributeNames();
        while(names.hasMoreElements()) {
            Object name = names.nextElement();
            if(name instanceof StyleConstants) {
                Object value = element.getAttributes().getAttribute(name);
                if(value instanceof HTML.Tag) {
                    tag = value.toString();
                }
            } else if(name instanceof HTML.Attribute) {
                attrs.put(
                        name.toString(),
                        element.getAttributes().getAttribute(name).toString()
                );
            } else if(name instanceof CSS.Attribute) {
                styles.put(
                        name.toString(),
                        element.getAttributes().getAttribute(name).toString()
                );
            }
        }
    }

    /**
     * With "Keep aspect" on and a digits-only width, it sets height to width / widthFactor,
     * truncated. For example, a factor of 2.0 and a width of 300 give a height of 150.
     */
    private class WidthListener extends FocusAdapter {

        @Override
        public void focusLost(FocusEvent e) {
            if(constrainProportions.isSelected() && widthFactor != null && width.getText().matches("\\d+")) {
                Integer newWidth = Integer.valueOf(width.getText());
                Integer newHeight = (int) (newWidth * (1.0f / widthFactor));
                height.setText(newHeight.toString());
            }
        }
    }

    /**
     * The mirror of WidthListener. A factor of 2.0 and a height of 100 give a width of 200, and
     * the fractional part is truncated by the int cast.
     */
    private class HeightListener extends FocusAdapter {

        @Override
        public void focusLost(FocusEvent e) {
            if(constrainProportions.isSelected() && widthFactor != null && height.getText().matches("\\d+")) {
                Integer newHeight = Integer.valueOf(height.getText());
                Integer newWidth = (int) (newHeight * widthFactor);
                width.setText(newWidth.toString());
            }
        }
    }

    /**
     * Maps the selected index to the float style and then shows the result in the style text
     * field.
     */
    private class AlignmentListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            switch (alignment.getSelectedIndex()) {
                case 0:
                    removeStyles("float");
                    break;
                case 1:
                    removeStyles("float");
                    styles.put("float", "left");
                    break;
                case 2:
                    removeStyles("float");
                    styles.put("float", "right");
                    break;
            }
            style.setText(printStyle());
        }
    }

    /**
     * After the style text is edited, it reparses the text into styles and rebuilds the markup. It
     * then parses that markup into a fresh element and re-extracts it, so typed styles go through
     * the same HTML parsing as the original element. Finally it refreshes the side fields.
     */
    private class StyleListener extends FocusAdapter {

        @Override
        public void focusLost(FocusEvent e) {
            updateStyles();
            createDummyElement();
            extract();
            updateInputs();
        }
    }

    /**
     * Splits on ";" and then on the first ":" only, so a value that contains a colon survives. For
     * example, "float: left; margin: 5px" gives float=left and margin=5px. Previous styles are
     * discarded.
     */
    private void updateStyles() {
        styles.clear();
        String[] elements = style.getText().split(";");
        for(String element: elements) {
            String[] pair = element.split(":", 2);
            // Skip declarations without a value, e.g. an empty style field
            if(pair.length < 2) {
                continue;
            }
            styles.put(pair[0].trim(), pair[1].trim());
        }
    }

    /**
     * Relies on the parsed layout: the root's element 1 is the body (element 0 being the head),
     * its first child is the implied paragraph, and that paragraph's first leaf is the image.
     */
    private void createDummyElement() {
        JEditorPane pane = new JEditorPane();
        pane.setContentType("text/html");
        pane.setText(buildContent());
        Element root = pane.getDocument().getDefaultRootElement();
        Element body = root.getElement(1);
        Element pImplied = body.getElement(0);
        Element img = pImplied.getElement(0);
        element = img;
    }

    private void removeStyles(String... stylesToRemove) {
        for(String name : stylesToRemove) {
            styles.remove(name);
        }
    }

    /**
     * Adds a px unit to a bare number, then rebuilds the margin styles and the style text.
     */
    private class UpdateMarginListener extends FocusAdapter {

        @Override
        public void focusLost(FocusEvent e) {
            defaultNoUnit(e.getComponent());
            updateMarginStyle();
        }
    }

    /**
     * Adds a px unit to a bare number, then rebuilds the padding styles and the style text.
     */
    private class UpdatePaddingListener extends FocusAdapter {

        @Override
        public void focusLost(FocusEvent e) {
            defaultNoUnit(e.getComponent());
            updatePaddingStyle();
        }
    }

    /**
     * "12" becomes "12px" and "-3" becomes "-3px". "0" stays unitless. Text such as "1em" fails
     * Integer parsing and is left unchanged.
     */
    private void defaultNoUnit(Component component) {
        if(component instanceof JTextField) {
            JTextField field = (JTextField) component;
            try {
                Integer px = Integer.valueOf(field.getText());
                if(px != 0) {
                    field.setText(px + "px");
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Spreads a shorthand typed into the style field back into the side fields.
     */
    private class UpdateInputsListener extends FocusAdapter {

        @Override
        public void focusLost(FocusEvent e) {
            updateInputs();
        }
    }

    private class SetActualSizeAction implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            PictureEditor.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            new Thread() {
                @Override
                public void run() {
                    try {
                        String imageUrl = src.getText().startsWith("http") ? src.getText() : "http://" + EditorApplet.user.getHost() + src.getText();
                        final BufferedImage image = ImageIO.read(new URL(imageUrl));
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                PictureEditor.this.setCursor(Cursor.getDefaultCursor());
                                width.setText(String.valueOf(image.getWidth()));
                                height.setText(String.valueOf(image.getHeight()));
                                // Recomputes the ratio from the image's real size, so later
                                // proportional edits follow it.
                                updateWidthFactor();
                            }
                        });
                    } catch (final Exception ex) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                PictureEditor.this.setCursor(Cursor.getDefaultCursor());
                                JOptionPane.showMessageDialog(null, ex.getMessage(), "Feil under henting av bildestørrelse", JOptionPane.ERROR_MESSAGE);
                            }
                        });
                    }
                }
            }.start();

        }
    }
}
