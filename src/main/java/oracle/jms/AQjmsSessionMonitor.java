/*
 * Keeps a process-wide registry of live JMS connections and the sessions opened on each, and
 * exposes counts and trace dumps of it over JMX. Connections register themselves as they are
 * built, and XA sessions register against their connection. These calls fill a synchronized
 * connection list and a concurrent map from each connection to a synchronized session list. Read
 * methods walk array snapshots of these lists, so they can run while other threads register or
 * unregister. They count only connections present in the list.
 */
package oracle.jms;

import java.lang.management.ManagementFactory;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.JMException;
import javax.management.ObjectName;

public class AQjmsSessionMonitor implements AQjmsSessionMonitorMBean {
    /**
     * Built eagerly when the class loads, so the MBean registration in the constructor happens
     * once per class loader.
     */
    private static final AQjmsSessionMonitor INSTANCE = new AQjmsSessionMonitor();
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final List<AQjmsConnection> connections = Collections.synchronizedList(new ArrayList<>());
    private final Map<AQjmsConnection, List<AQjmsSession>> sessionMap = new ConcurrentHashMap<>();

    private AQjmsSessionMonitor() {
        // the one instance is what JMX clients see, in the platform MBean server
        try {
            // A failed registration, such as the name already being taken, is only traced; the
            // monitor still works in-process.
            ManagementFactory.getPlatformMBeanServer().registerMBean(this,
                    new ObjectName("oracle.jms:type=AQjmsSessionMonitor"));
        } catch (JMException e) {
            AQjmsOracleDebug.traceEx(1, "AQjmsSessionMonitor", e);
        }
    }

    public static AQjmsSessionMonitor getInstance() {
        return INSTANCE;
    }
    
	/**
	 * The AQjmsXAConnection constructors and AQjmsXAConnectionFactory.createXAConnection both call
	 * this for the same object, so the check-then-add runs under the list's own lock; putIfAbsent
	 * likewise keeps an existing session list.
	 */
	public void registerConnection(AQjmsConnection conn) {
        // a connection may be registered more than once; keep a single entry
        synchronized (connections) {
            if (!connections.contains(conn)) {
                connections.add(conn);
            }
        }
        sessionMap.putIfAbsent(conn, Collections.synchronizedList(new ArrayList<>()));
    }

    public void unregisterConnection(AQjmsConnection conn) {
        connections.remove(conn);
        // Removing the map entry drops the connection's whole session list, so its sessions stop
        // being counted.
        sessionMap.remove(conn);
    }

    public void registerSession(AQjmsConnection conn, AQjmsSession session) {
        // Creates the session list if the connection was never registered; such sessions sit in
        // the map but are never counted or dumped, since reads walk the connection list.
        sessionMap.computeIfAbsent(conn, k -> Collections.synchronizedList(new ArrayList<>())).add(session);
    }

    public void unregisterSession(AQjmsConnection conn, AQjmsSession session) {
        // An unknown connection yields the immutable empty list, whose remove just returns false.
        sessionMap.getOrDefault(conn, Collections.emptyList()).remove(session);
    }

    private String now() {
        // Bracketed local time to the second, prefixed to every trace line.
        return "[" + TIMESTAMP.format(LocalDateTime.now()) + "]";
    }

    private void trace(String msg) {
        AQjmsOracleDebug.trace(0, "AQjmsSessionMonitor", now() + " " + msg);
    }

    @Override
    public void dumpAllConnections() {
        trace("Total connections: " + connections.size());
        // toArray copies under the list lock, so a concurrent add or remove cannot break the loop.
        for (AQjmsConnection conn : connections.toArray(new AQjmsConnection[0])) {
            trace("Connection ID: " + conn.getConnectionID());
        }
    }

    @Override
    public int getConnectionCount() {
        return connections.size();
    }
    @Override
    public int getSessionCount() {
        int totalSessions = 0;
        for (AQjmsConnection conn : connections.toArray(new AQjmsConnection[0])) {
            // Sums per-connection sizes; for example, connections holding 2 and 3 sessions give 5.
            totalSessions += sessionMap.getOrDefault(conn, Collections.emptyList()).size();
        }
        return totalSessions;
    }
    @Override
    public void dumpSessionCountPerConnection() {
        int totalSessions = 0;
        for (AQjmsConnection conn : connections.toArray(new AQjmsConnection[0])) {
            List<AQjmsSession> sessions = sessionMap.getOrDefault(conn, Collections.emptyList());
            int sessionCount = sessions.size();
            totalSessions += sessionCount;
            trace("Connection ID: " + conn.getConnectionID() + " NoOfSessions: " + sessionCount);
        }
        trace("Total sessions across all connections: " + totalSessions);
    }
 
    @Override
    public void dumpSessionDBInfo() {
        for (AQjmsConnection conn : connections.toArray(new AQjmsConnection[0])) {
            List<AQjmsSession> sessions = sessionMap.getOrDefault(conn, Collections.emptyList()); 
            // The session list is copied as well, since sessions may register or unregister during
            // the dump.
            for (AQjmsSession session : sessions.toArray(new AQjmsSession[0])) {
              trace("SessionInfo: "+session.getSessionInfo().toString());
            }
        }
    }
}
