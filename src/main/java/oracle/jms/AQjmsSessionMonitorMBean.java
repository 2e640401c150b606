/*
 * Standard MBean interface: its methods become the attributes and operations JMX clients see.
 */
package oracle.jms;

public interface AQjmsSessionMonitorMBean {
	
    int getSessionCount();

    void dumpAllConnections();
    
    void dumpSessionCountPerConnection();
    
    void dumpSessionDBInfo();

    int getConnectionCount();
	
}
