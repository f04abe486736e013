/*
 * Fills the main toolbar through a ToolBarBuilder with event actions from the UI manager, in
 * order. Separators split them into project, program, debugging and session groups.
 */
package monitor.ui;

import static monitor.ui.EventNames.*;

import monitor.globals.Globals;

/**
 * The main toolbar: one icon button for each event action that has an icon.
 */
public class ToolBar
{
	private ToolBar()
	{
	}

	/**
	 * Always returns true.
	 */
	public static boolean buildToolBar(ToolBarBuilder tb)
	{
		add(tb, EVENT_CONFIG_NEW);
		add(tb, EVENT_CONFIG_LOAD);
		add(tb, EVENT_CONFIG_SAVE);
		add(tb, EVENT_CONFIG_SYSTEM);
		tb.addSeparator();
		add(tb, EVENT_PROG_COMPILE_LOAD);
		add(tb, EVENT_PROG_COMPILE);
		add(tb, EVENT_PROG_LOAD);
		tb.addSeparator();
		add(tb, EVENT_DBG_CONTINUE);
		add(tb, EVENT_DBG_STOP);
		add(tb, EVENT_DBG_SINGLE_STEP);
		add(tb, EVENT_DBG_STEP_INTO);
		add(tb, EVENT_DBG_STEP_OVER);
		add(tb, EVENT_DBG_STEP_OUT);
		add(tb, EVENT_DBG_RESTART);
		tb.addSeparator();
		add(tb, EVENT_DBG_END_SESSION);
		add(tb, EVENT_DBG_RESTART_SESSION);
		return true;
	}

	private static void add(ToolBarBuilder tb, Object eventId)
	{
		tb.addButton(Globals.gUIManager.getEventAction(eventId));
	}
}
