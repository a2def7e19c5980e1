/*
 * Holds one shared bounded queue with capacity 65536, typed for String entries.
 */
package com.mirelin.Tunnel;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public interface LoggerQueue{

	public static final BlockingQueue queue= new ArrayBlockingQueue<String>(65536);
    

}
