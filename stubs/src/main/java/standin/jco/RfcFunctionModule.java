/*
 * A function module of the stand-in ABAP systems behind the SAP JCo stand-ins (com.sap.conn.jco);
 * the real system is a host that can't be had here.
 */
package standin.jco;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoParameterList;

/**
 * A function module: its parameter layout and the code computing its exports from its imports.
 */
public interface RfcFunctionModule {

    String name();

    JCoParameterList newImportParameterList();

    JCoParameterList newExportParameterList();

    void execute(JCoParameterList imports, JCoParameterList exports) throws JCoException;
}
