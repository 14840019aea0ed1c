/*
 * Polls every root of the file system once a second for a marker file and keeps the root where it
 * was last found, readable through getMemoryCard; the loop never ends.
 */
package loggerapp;

import java.io.File;

public class MemoryCardDiscoverer extends Thread{

	private volatile File memoryCardPath = null;
	
	public MemoryCardDiscoverer() {
	}
	
	public synchronized File getMemoryCard() {
		
		return memoryCardPath;
	}
	
	public void run() {
		
		boolean stopPolling = false;
		
		while (!stopPolling) {
			
			File[] paths = File.listRoots();
			
			for (File path: paths) {
				
				// Root paths end in a separator, so plain concatenation names a file at the top of
				// the volume.
				File testFile = new File(path + "magic.odx");
				
				if (testFile.exists()) {
					
					memoryCardPath = path;
					break;
				}
			}
			
			try { Thread.sleep(1000); } catch (Exception e) { }
		}
	}
	
	public static void main(String args[]) {
		
		new MemoryCardDiscoverer().start();
	}	
}
