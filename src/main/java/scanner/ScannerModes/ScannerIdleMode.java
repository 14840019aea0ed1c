/*
 * A placeholder mode with no work of its own: start only sets the update timer to 1000, and
 * updates and incoming messages are ignored.
 */
package scanner.ScannerModes;

import obd2.OBD2Message;

import scanner.ScannerMode;

public class ScannerIdleMode extends ScannerMode {
    
    public ScannerIdleMode(){
        
    }
    public ScannerIdleMode(Object initData){
        
    }

    @Override
    public void start() {
        setUpdateTimer(1000);
    }

    @Override
    public void update() {
        
    }

    @Override
    public void parseMessage(OBD2Message mesg) {
        
    }
    
}
