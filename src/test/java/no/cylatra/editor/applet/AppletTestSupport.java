/*
 * Base for the applet GUI tests: shared static server setup, opening the applet in a frame,
 * finding Swing components by type or text, and running work on the event dispatch thread. Helpers
 * that touch Swing go through onEdt, which blocks the test thread until the task ends and rethrows
 * its exception. waitFor polls a condition through onEdt, and dialog builds on waitFor. After each
 * test, closeWindows disposes every window.
 */
package no.cylatra.editor.applet;

import static org.junit.Assert.fail;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.After;

import cms.CmsServer;
import sferyx.administration.editors.HTMLEditor;

/**
 * Starts the CMS server stand-in once, on a copy of the sample data, and opens the applet as its
 * host does: with the parameters of a page, init() and a window.
 */
public abstract class AppletTestSupport {

	/**
	 * Temp copy of the sample data that the server works on; tests read saved files and articles
	 * straight from it.
	 */
	protected static File data;
	/**
	 * Host and port of the server as "localhost:port". start is given port 0, and the real port is
	 * read back from the returned address.
	 */
	protected static String host;
	private List<Window> opened = new ArrayList<Window>();

	static {
		try {
			// A fresh directory per JVM, so saves and deletes in tests leave stubs/data untouched.
			data = Files.createTempDirectory("cms").toFile();
			final Path sample = Paths.get("stubs/data");
			// Files.walk yields each directory before its contents and starts with the sample root
			// itself, which resolves to data; REPLACE_EXISTING lets that first copy onto the
			// already existing empty temp directory succeed instead of throwing.
			try (Stream<Path> paths = Files.walk(sample)) {
				for (Path path : paths.collect(Collectors.toList())) {
					Files.copy(path, data.toPath().resolve(sample.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			host = "localhost:" + CmsServer.start(0, data).getAddress().getPort();
		} catch (Exception e) {
			// Wraps the checked failure so that this class, and every test class extending it,
			// fails to initialize.
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Builds the applet on the EDT with the page parameters id, username, password, host and
	 * instance 1, and calls init() itself as a browser host would. The stub answers getParameter
	 * from the map and gives null for document base, code base and applet context.
	 */
	protected EditorApplet open(final int id) throws Exception {
		return onEdt(new Callable<EditorApplet>() {
			public EditorApplet call() {
				final Map<String, String> parameters = new HashMap<String, String>();
				parameters.put("id", String.valueOf(id));
				parameters.put("username", "redaktor");
				parameters.put("password", "hemmelig");
				parameters.put("host", host);
				parameters.put("instance", "1");
				EditorApplet applet = new EditorApplet();
				applet.setStub(new AppletStub() {
					public boolean isActive() {
						return true;
					}

					public URL getDocumentBase() {
						return null;
					}

					public URL getCodeBase() {
						return null;
					}

					public String getParameter(String name) {
						return parameters.get(name);
					}

					public AppletContext getAppletContext() {
						return null;
					}

					public void appletResize(int width, int height) {
					}
				});
				JFrame frame = new JFrame();
				frame.add(applet);
				applet.init();
				frame.setSize(1000, 700);
				frame.setVisible(true);
				opened.add(frame);
				return applet;
			}
		});
	}

	/**
	 * Disposes all windows of the JVM, dialogs included, so a window left open by one test does
	 * not show up in the next one's searches.
	 */
	@After
	public void closeWindows() throws Exception {
		onEdt(new Callable<Object>() {
			public Object call() {
				for (Window window : Window.getWindows()) {
					window.dispose();
				}
				return null;
			}
		});
	}

	/**
	 * One editor per tab, in tab order: the first tab holds the content and the second, when
	 * present, the ingress. The cast requires that each tab component is an editor itself.
	 */
	protected static List<HTMLEditor> editors(EditorApplet applet) {
		JTabbedPane tabs = find(applet, JTabbedPane.class);
		List<HTMLEditor> editors = new ArrayList<HTMLEditor>();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			editors.add((HTMLEditor)tabs.getComponentAt(i));
		}
		return editors;
	}

	/**
	 * Reaches the text pane through the editor's BorderLayout: the CENTER component is a scroll
	 * pane whose viewport view is the pane. Any other layout ends in a ClassCastException or
	 * NullPointerException.
	 */
	protected static JEditorPane pane(HTMLEditor editor) {
		return (JEditorPane)((JScrollPane)((BorderLayout)editor.getLayout()).getLayoutComponent(BorderLayout.CENTER)).getViewport().getView();
	}

	/**
	 * Text of the label in the editor's SOUTH region, which serves as its status line.
	 */
	protected static String status(HTMLEditor editor) {
		return ((JLabel)((BorderLayout)editor.getLayout()).getLayoutComponent(BorderLayout.SOUTH)).getText();
	}

	/**
	 * First match in pre-order depth-first search, so a container comes before its children; null
	 * when there is none.
	 */
	protected static <T> T find(Container container, Class<T> type) {
		List<T> found = findAll(container, type);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Recurses into every child container, matched ones included, so nested matches follow their
	 * parent in the list.
	 */
	protected static <T> List<T> findAll(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			}
			if (component instanceof Container) {
				found.addAll(findAll((Container)component, type));
			}
		}
		return found;
	}

	/**
	 * First button in findAll order whose text or tool tip equals text exactly; null when none
	 * matches, and text itself must not be null.
	 */
	protected static AbstractButton button(Container container, String text) {
		for (AbstractButton button : findAll(container, AbstractButton.class)) {
			if (text.equals(button.getText()) || text.equals(button.getToolTipText())) {
				return button;
			}
		}
		return null;
	}

	/**
	 * Clicks later on the event thread, so that a modal dialog that the click opens does not
	 * block the test.
	 */
	protected static void clickLater(final AbstractButton button) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	/**
	 * Waits up to 20 seconds for a showing window of the given type with that title, any title
	 * when title is null, and returns the first one found. The list is filled on the EDT and read
	 * only after waitFor has seen true, so get(0) always has an element.
	 */
	protected static <T extends JDialog> T dialog(final Class<T> type, final String title) throws Exception {
		final List<T> found = new ArrayList<T>();
		waitFor(type.getSimpleName() + " " + title, new Callable<Boolean>() {
			public Boolean call() {
				for (Window window : Window.getWindows()) {
					if (type.isInstance(window) && window.isShowing() && (title == null || title.equals(((JDialog)window).getTitle()))) {
						found.add(type.cast(window));
						return true;
					}
				}
				return false;
			}
		});
		return found.get(0);
	}

	/**
	 * Looks the field up only in the object's own runtime class, not its superclasses, and throws
	 * NoSuchFieldException otherwise.
	 */
	protected static Object field(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	/**
	 * Checks the condition on the EDT every 50 ms until it is true, and fails the test with what
	 * in the message once 20000 ms have passed. The deadline is checked only after a false answer,
	 * so a condition that never returns is not timed out here.
	 */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!onEdt(condition)) {
			if (System.currentTimeMillis() > end) {
				fail("Ventet forgjeves på " + what);
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Runs task on the EDT, waits for it and returns its value; it must not be called from the
	 * EDT, where invokeAndWait throws. Exceptions from call are carried back in thrown and
	 * rethrown on the caller's thread. Errors such as failed assertions escape run and reach the
	 * caller wrapped in an InvocationTargetException.
	 */
	protected static <T> T onEdt(final Callable<T> task) throws Exception {
		// A list lets the anonymous Runnable hand back a value, null included.
		final List<T> result = new ArrayList<T>();
		final Exception[] thrown = new Exception[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					result.add(task.call());
				} catch (Exception e) {
					thrown[0] = e;
				}
			}
		});
		if (thrown[0] != null) {
			throw thrown[0];
		}
		return result.get(0);
	}
}
