/*
 * Delivers log text to pluggable outputs grouped by a message-type key, with debug, info, warning
 * and error as ready-made keys. log looks up the key's list of Output registrations and calls each
 * one in registration order. A key with no list yet has its messages queued by backlog instead.
 * registerMessageType appends a registration, then replays and discards that key's queue through
 * log, so early messages still arrive.
 */
package monitor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Logger {

    /**
     * Receives each delivered message together with its key and the color that log chose for it.
     */
    public interface Output {
        void log(Object msgType, String msg, Color msgC);
    }

    /**
     * Each registration gets its own default color, so one message can show in different colors on
     * different outputs. A key whose registrations were all removed keeps an empty list, so its
     * messages are then dropped rather than queued.
     */
    public static void log(Object msgType, String msg) {
        List<OutputInfo> outputInfoList = msgTypeMap.get(msgType);
        if (outputInfoList != null) {
            for (Iterator<OutputInfo> outputInfoIter = outputInfoList.iterator(); outputInfoIter.hasNext();) {
                OutputInfo outputInfo = outputInfoIter.next();
                outputInfo.output.log(msgType, msg, outputInfo.defaultColor);
            }
        } else {
            // A null color marks the message as uncolored, so the replay in registerMessageType
            // uses the two-argument log and each output's default color applies.
            backlog(msgType, msg, null);
        }
    }

    /**
     * The caller's color replaces every registration's default, and a null color is passed through
     * to the outputs as null.
     */
    public static void log(Object msgType, String msg, Color msgCl) {
        List<OutputInfo> outputInfoList = msgTypeMap.get(msgType);
        if (outputInfoList != null) {
            for (Iterator<OutputInfo> outputInfoIter = outputInfoList.iterator(); outputInfoIter.hasNext();) {
                OutputInfo outputInfo = outputInfoIter.next();
                outputInfo.output.log(msgType, msg, msgCl);
            }
        } else {
            backlog(msgType, msg, msgCl);
        }
    }

    public static void debug(String msg) {
        log(MSG_DEBUG, msg);
    }

    public static void debug(String msg, Color msgCl) {
        log(MSG_DEBUG, msg, msgCl);
    }

    public static void info(String msg) {
        log(MSG_INFO, msg);
    }

    public static void info(String msg, Color msgCl) {
        log(MSG_INFO, msg, msgCl);
    }

    public static void warning(String msg) {
        log(MSG_WARNING, msg);
    }

    public static void warning(String msg, Color msgCl) {
        log(MSG_WARNING, msg, msgCl);
    }

    public static void error(String msg) {
        log(MSG_ERROR, msg);
    }

    public static void error(String msg, Color msgCl) {
        log(MSG_ERROR, msg, msgCl);
    }
    /**
     * Registering the same output twice for a key adds a second entry, so that output gets each
     * message twice.
     */
    public static void registerMessageType(Object msgType, Output output, Color defaultColor) {
        List<OutputInfo> outputInfoList = msgTypeMap.get(msgType);
        if (outputInfoList == null) {
            outputInfoList = new ArrayList<OutputInfo>(1);
            msgTypeMap.put(msgType, outputInfoList);
        }
        outputInfoList.add(new OutputInfo(output, defaultColor));

        // Send the message backlog.
        List<MsgInfo> msgBacklogList = msgBacklogMap.remove(msgType);
        // The queue was taken out of the map before this replay and the key now has a list, so
        // these log calls deliver at once instead of queuing again.
        if (msgBacklogList != null) {
            for (Iterator<MsgInfo> msgInfoIter = msgBacklogList.iterator(); msgInfoIter.hasNext();) {
                MsgInfo msgInfo = msgInfoIter.next();
                if (msgInfo.msgColor == null) { // just log the message normally
                    Logger.log(msgType, msgInfo.msg);
                } else { // log the message in the specified color
                    Logger.log(msgType, msgInfo.msg, msgInfo.msgColor);
                }
            } // for
        }
    }

    /**
     * Matches by reference and removes only the first matching registration. Returns false when
     * the key is unknown or the output is not found; an emptied list stays in the map.
     */
    public static boolean unregisterMessageType(Object msgType, Output output) {
        List<OutputInfo> outputInfoList = msgTypeMap.get(msgType);
        if (outputInfoList != null) {
            for (Iterator<OutputInfo> outputInfoIter = outputInfoList.iterator(); outputInfoIter.hasNext();) {
                OutputInfo outputInfo = outputInfoIter.next();
                if (outputInfo.output == output) {
                    outputInfoIter.remove();
                    return true;
                }
            }
        }
        return false;
    } // unregisterMessageType()

    /**
     * Plain Object instances compare by identity, so only these exact constants select the
     * built-in levels in the maps.
     */
    public static final Object MSG_DEBUG   = new Object();
    public static final Object MSG_ERROR   = new Object();
    public static final Object MSG_INFO    = new Object();
    public static final Object MSG_WARNING = new Object();

    private static class OutputInfo {
        public final Output output;
        public final Color defaultColor;

        public OutputInfo(Output output, Color defaultColor) {
            this.output = output;
            this.defaultColor = defaultColor;
        }
    } // OutputInfo

    private static class MsgInfo {
        public final String msg;
        public final Color msgColor;

        public MsgInfo(String msg, Color msgColor) {
            this.msg = msg;
            this.msgColor = msgColor;
        }
    } // MsgInfo

    /**
     * Keeps at most MAX_BACKLOG_SIZE messages per key, oldest first: with 100 queued, the next
     * call removes index 0 before appending, so the 101st message evicts the first.
     */
    private static void backlog(Object msgType, String msg, Color msgCl) {
        List<MsgInfo> msgBacklogList = msgBacklogMap.get(msgType);
        if (msgBacklogList == null) {
            msgBacklogList = new ArrayList<MsgInfo>(1);
            msgBacklogMap.put(msgType, msgBacklogList);
        }

        while (msgBacklogList.size() >= MAX_BACKLOG_SIZE) {
            msgBacklogList.remove(0);
        }

        msgBacklogList.add(new MsgInfo(msg, msgCl));
    } // backlog()

    private Logger() {}

    private static final Map<Object, List<OutputInfo>> msgTypeMap     = new HashMap<Object, List<OutputInfo>>();
    private static final Map<Object, List<MsgInfo>>    msgBacklogMap  = new HashMap<Object, List<MsgInfo>>();
    private static final int                           MAX_BACKLOG_SIZE = 100;

    /**
     * Logger's own methods never read these colors; a delivered color comes from
     * registerMessageType or from the caller.
     */
    public static final Color MSG_INFO_COLOR    = Color.BLACK;
    public static final Color MSG_CMD_COLOR     = new Color(90, 90, 90);
    public static final Color MSG_WARNING_COLOR = new Color(255, 128, 0);
    public static final Color MSG_ERROR_COLOR   = Color.RED;
    public static final Color MSG_DEBUG_COLOR   = Color.BLACK;
}
