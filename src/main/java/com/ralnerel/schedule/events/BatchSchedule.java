/*
 * Runs a batch of Eventual jobs listed as "event" elements in an XML file. Each element names a
 * class in "action", an argument string in "argv", and numeric "wait", "exception" and "runtimes"
 * attributes. Each class is created by reflection and its doEvent is called. A failure can abort
 * the batch, be retried, or be ignored, depending on "exception". currentEvent holds the job most
 * recently created, so getStatus and getMessage report on it while the batch runs and after it
 * ends.
 */
package com.ralnerel.schedule.events;

import com.ralnerel.schedule.Eventual;

public class BatchSchedule implements com.ralnerel.schedule.Eventual {
    
    private static final String LogFile = "stdtrace";

    public BatchSchedule() {
    }

    /**
     * With no job created yet, or when the last instantiation failed, the batch reports itself as
     * finished.
     */
    public int getStatus() {
        if( currentEvent == null )
            return Eventual.EventFinish;
        return currentEvent.getStatus();
    }
    
    public String getMessage() {
        if( currentEvent == null )
            return "";
        return currentEvent.getMessage();
    }

    public int doEvent(String argv) {
        
        return doEvent("", argv);
        
    }  // public int doEvent(String argv)
    
    /**
     * argv is either "type,file" or just "file". Type 1 calls load with true, type 0 or an
     * unparsable type calls load with false, and any other number skips the load. A non-empty
     * daterange is appended as an extra field to every event's argv.
     */
    public int doEvent(String daterange, String argv) {

        String[] argvs = 
                com.ralnerel.common.utilities.StringTool.split(argv, ",");

        com.ralnerel.common.UITCXmlDoc confxml = new com.ralnerel.common.UITCXmlDoc();
        com.ralnerel.common.Synchronoscope syn = new com.ralnerel.common.Synchronoscope();

        int conftype = 0;
        String confile = "";
        System.out.println("BatchEvent : Start Batch Event");
        if( argvs.length == 2 ) {
            try {
                conftype = Integer.parseInt(argvs[0]);
            } catch( Exception e ) {
                e.printStackTrace();
                conftype = 0;
            }
            confile = argvs[1];
        } else {
            confile = argvs[0];
        }
        System.out.println("BatchEvent : Start Batch Event  Xml File :" + confile);
        switch( conftype ) {
            case 0 : confxml.load(confile, false); break;
            case 1 : confxml.load(confile, true); break;
        }
        
        org.w3c.dom.NodeList nl = confxml.getNodeList("event");

        System.out.println("BatchEvent : Event Num. :" + nl.getLength());
        org.w3c.dom.Node e;
        for( int i = 0 ; i < nl.getLength() ; i++ ) {
            // getNextElement moves i onto the next element node, and the loop's i++ then steps
            // past it.
            i = com.ralnerel.common.UITCXmlDoc.getNextElement(nl, i);
            e = nl.item(i);

            String action = com.ralnerel.common.UITCXmlDoc.getAttr(e, "action");
            System.out.println("BatchEvent :  Action = " + action);
            String para = com.ralnerel.common.UITCXmlDoc.getAttr(e, "argv");
            if( daterange.equals("") == false ) 
                para = para + "," + daterange;

            // A missing or non-numeric attribute is reported and treated as 0.
            int wait = 0;
            try {
                wait = Integer.parseInt(com.ralnerel.common.UITCXmlDoc.getAttr(e, "wait"));
            } catch( Exception e1 ) {
                e1.printStackTrace();
                wait = 0;
            }

            int exception = 0;
            try {
                exception = Integer.parseInt(com.ralnerel.common.UITCXmlDoc.getAttr(e, "exception"));
            } catch (Exception e2) {
                e2.printStackTrace();
                exception = 0;
            }

            int runtimes = 0 ;
            try {
                runtimes =  Integer.parseInt(com.ralnerel.common.UITCXmlDoc.getAttr(e, "runtimes"));
            } catch( Exception e3 ) {
                e3.printStackTrace();
                runtimes = 0;
            }

            currentEvent = null;
            try {
                System.out.println("BatchEvent :  Start Run Action = " + action);
                // The named class needs an accessible no-argument constructor. If creation fails,
                // the event is skipped, but its wait still applies.
                currentEvent = (Eventual)Class.forName(action).newInstance();
            } catch( java.lang.InstantiationException e4 ) {
                e4.printStackTrace();
                currentEvent = null;
            } catch( java.lang.IllegalAccessException e4 ) {
                e4.printStackTrace();
                currentEvent = null;
            } catch( java.lang.ClassNotFoundException e4 ) {
                e4.printStackTrace();
                currentEvent = null;
            }
            
            if( currentEvent != null ) {
                if( currentEvent.doEvent(para) == Eventual.EventFail ) {
                    System.out.println("BatchEvent :  Event Fail");
                    // With exception 0, the whole batch stops and returns EventFail. With 2, the
                    // job is retried. Any other value moves on to the next event. With runtimes 3,
                    // j takes the values 1 and 2, allowing two retries; if neither finishes, j
                    // ends at 3 and the batch fails. With runtimes 0 or 1, no retry runs and j=1
                    // already fails.
                    switch( exception ) {
                    case 0 : return Eventual.EventFail;
                    case 2 : int j = 0;
                                // retry the failed event up to runtimes - 1 more times
                                for(j=1; j<runtimes; j++) {
                                    if( wait > 0 ) syn.waitforSynch(wait * 1000);
                                    if( currentEvent.doEvent(para) == Eventual.EventFinish ) break;
                                }
                                if( j >= runtimes )  return Eventual.EventFail;
                    }
                }
            }
            
            // The pause in seconds follows every event, whether it succeeded, failed or was
            // skipped.
            if( wait > 0 ) syn.waitforSynch(wait * 1000);

        }
        
        return Eventual.EventFinish;

    }  // public int doEvent(String daterange, String argv)

    private Eventual currentEvent = null;

}
