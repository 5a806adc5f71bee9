/*
 * Builds a row of icon buttons, one for each workbench tool the current user may use, and tracks
 * which tool frames are open. Static maps keyed by permission code hold each tool's display name,
 * icon and open frame. appOpened and appClosed keep the frame map current, and anyOpenApps reads
 * it. A button click wraps the tool code in a StartApp task, which runs startWBComponent off the
 * event thread; that method either creates the tool's frame or restores the frame already
 * recorded. A static flag lets only one launch run at a time across all panels.
 */
package com.renrevia.workbench;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.IUser;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.language.DictionaryManager;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.testdrive.TestDrive;
import com.renrevia.workbench.navigation.NavigationFrame;
import com.renrevia.workbench.user.UserFrame;
import com.renrevia.workbench.wizard.Wizard;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class LaunchPanel extends JPanel
{
	/**
	 * Shared by every panel's StartApp; while it is true, further launch clicks are ignored rather
	 * than queued.
	 */
	private static boolean launchingApp = false;
	/**
	 * Maps a tool code to its open JFrame, or to null when the tool is closed; the static block
	 * makes every WORKBENCH_APPS code a key from class load on.
	 */
	private static HashMap sAppMap = new HashMap();
	private static HashMap sAppNames = new HashMap();
	private static HashMap sAppIcons = new HashMap();

	// Tools
	public static final String[] WORKBENCH_APPS = 
	{
		"DICTIONARY_PERMISSION", 
		"NAVIGATION_SETUP_PERMISSION", 
		"TESTING_PERMISSION", 
		"QUALITY_MONITOR_PERMISSION", 
		"USERS_PERMISSION"
	};

	// Fill the component map
	static
	{
		// Seeds the name lookup with the same codes that the constructor checks for access, so
		// names and icons resolve by that code.
		for (int i = 0; i < WORKBENCH_APPS.length; i++)
		{
			String code = WORKBENCH_APPS[i];

			sAppMap.put(code, null);
			sAppNames.put(code, Resources.get(code));
		}

		sAppIcons.put("DICTIONARY_PERMISSION", GUIKit.icon("DICTIONARY_MANAGER_BIG"));
		sAppIcons.put("NAVIGATION_SETUP_PERMISSION", GUIKit.icon("NAVIGATION_SETUP_BIG"));
		sAppIcons.put("TESTING_PERMISSION", GUIKit.icon("TEST_DRIVE_BIG"));
		sAppIcons.put("QUALITY_MONITOR_PERMISSION", GUIKit.icon("QUALITY_MONITOR_BIG"));
		sAppIcons.put("USERS_PERMISSION", GUIKit.icon("EDIT_USERS_BIG"));
	}

	// Constructor
	public LaunchPanel(String pAppCode)
	{
		JPanel main_panel = new JPanel();

		IUser user = Kit.getUser();

		Execution context = Execution.context();

		for (int i = 0; i < WORKBENCH_APPS.length; i++)
		{
			String appCode = WORKBENCH_APPS[i];

			// A button appears only when a user is logged in and the context grants that code;
			// otherwise the tool is left out of the row.
			if (user != null && context.hasAccess(appCode))
			{
				JButton button = new JButton(getComponentIcon(appCode));

				button.setBorder(null);
				button.setToolTipText(getComponentName(appCode));

				button.addActionListener(
					new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							try
							{
								// The content pane is looked up at click time, when main_panel
								// already sits inside a window, so the wait cursor lands on the
								// window holding this launcher.
								StartApp task = new StartApp(appCode, getContentPaneForComponent(main_panel));

								task.go();
							}
							catch (Exception ex)
							{
								Kit.handleProgramException(ex);
							}
						}
					});

				// The tool that owns this launcher passes its own code, so its button stays
				// visible but disabled.
				if (appCode.equals(pAppCode))
				{
					button.setEnabled(false);
				}

				main_panel.add(button);
			}
		}

		setLayout(new java.awt.BorderLayout());
		add(main_panel, java.awt.BorderLayout.EAST);
	}

	public static void appOpened(String pAppCode, javax.swing.JFrame pAppFrame)
	{
		sAppMap.put(pAppCode, pAppFrame);
	}

	public static void appClosed(String pAppCode)
	{
		sAppMap.put(pAppCode, null);
	}

	/**
	 * Returns true as soon as any code maps to a frame; codes set back to null by appClosed count
	 * as closed.
	 */
	public static boolean anyOpenApps()
	{
		boolean openApp = false;
		Iterator keyIter = sAppMap.keySet().iterator();

		while (keyIter.hasNext())
		{
			String appCode = (String) keyIter.next();

			if (sAppMap.get(appCode) != null)
			{
				openApp = true;

				break;
			}
		}

		return (openApp);
	}

	public static boolean startWBComponent(String pAppCode)
	{
		boolean successful = true;
		boolean launching = false;
		String appName = null;
		String statusMsg = null;

		try
		{
			// A missing or null entry means the tool has no recorded frame, so a new one is
			// created; otherwise the existing frame is restored.
			JFrame frame = (JFrame) sAppMap.get(pAppCode);

			if (frame == null)
			{
				launching = true;
				statusMsg = Resources.get("LAUNCHER_INITIALIZING_APP_MSG");

				// Progress goes to the shared status bar when there is one, else to standard
				// error.
				if (LEKSKit.STATUS != null)
				{
					LEKSKit.STATUS.set(statusMsg);
				}
				else
				{
					System.err.println(statusMsg);
				}

				if (pAppCode == "DICTIONARY_PERMISSION")
				{
					appName = Resources.get("DICTIONARY_MANAGER");

					System.out.println("LauncherPanel: dictionaryUser = " + ArchExecution.context().getUser());

					DictionaryManager.createFrame();
				}
				else if (pAppCode == "USERS_PERMISSION")
				{
					appName = Resources.get("USER_MANAGER");

					UserFrame.createFrame();
				}
				else if (pAppCode == "TESTING_PERMISSION")
				{
					appName = Resources.get("TEST_DRIVE");

					TestDrive.createFrame();
				}
				else if (pAppCode == "QUALITY_MONITOR_PERMISSION")
				{
					appName = Resources.get("QUALITY_MONITOR");

					Wizard.createFrame();
				}
				else if (pAppCode == "NAVIGATION_SETUP_PERMISSION")
				{
					appName = Resources.get("NAVIGATION_SETUP");

					NavigationFrame.createFrame();
				}
			}
			else
			{
				int windowState = frame.getExtendedState();
				int deiconifyMask = 0x06;

				// Only the bits allowed by the mask survive, e.g. a state of 0x07 becomes 0x06,
				// and the frame is then raised over other windows.
				windowState &= deiconifyMask;

				frame.setExtendedState(windowState);
				frame.toFront();
			}
		}
		catch (Exception ex)
		{
			// Errors are printed, not rethrown; success is then judged only by the frame map
			// below.
			ex.printStackTrace();
		}

		if (launching)
		{
			// Success means a frame got recorded for the code during creation, through appOpened;
			// if none was, the end message reports failure.
			JFrame frame = (JFrame) sAppMap.get(pAppCode);

			if (frame == null)
			{
				successful = false;
			}

			statusMsg = Resources.get("LAUNCHER_END_STATUS_MSG",
									  new String[]
									  {
										  appName,
										  successful
										  ? Resources.get("SUCCEEDED")
										  : Resources.get("FAILED")
									  });

			if (LEKSKit.STATUS != null)
			{
				LEKSKit.STATUS.set(statusMsg);
			}
			else
			{
				System.err.println(statusMsg);
			}
		}

		return (successful);
	}

	public static String getComponentName(String i)
	{
		return ( String ) sAppNames.get(i);
	}

	public static ImageIcon getComponentIcon(String i)
	{
		return ( ImageIcon ) sAppIcons.get(i);
	}

	/**
	 * Runs one launch on a worker thread through StatusTask, with no status panel and no stop
	 * button.
	 */
	class StartApp extends StatusTask
	{
		String appName;
		Container contentPane;

		public StartApp(String pAppName, Container pContentPane)
		{
			super(null, false);

			appName = pAppName;
			contentPane = pContentPane;
		}

		public void task()
		{
			// The check-and-set on the shared flag blocks a second launch while one is in
			// progress; the cursor is reset and the flag cleared only after startWBComponent
			// returns.
			if (!launchingApp)
			{
				launchingApp = true;

				contentPane.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));

				startWBComponent(appName);

				contentPane.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));

				launchingApp = false;
			}
		}
	}

	/**
	 * Climbs the parent chain to the first JFrame or JInternalFrame and returns its content pane;
	 * a component that is not yet inside either yields null.
	 */
	public static Container getContentPaneForComponent(Component pComponent)
	{
		Container contentPane = null;

		for (Component component = pComponent;
			 component != null;
			 component = component.getParent())
		{
			if (component instanceof javax.swing.JFrame)
			{
				contentPane = (( javax.swing.JFrame ) component).getContentPane();

				break;
			}
			else if (component instanceof javax.swing.JInternalFrame)
			{
				contentPane = (( javax.swing.JInternalFrame ) component).getContentPane();

				break;
			}
		}

		return (contentPane);
	}
}
