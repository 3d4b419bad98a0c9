/* Stand-in for the host application's API: a script stored in the database. */
package com.im.df.api.ddl;

public class DFScript {

    private final String name;
    private final DFScriptXml scriptXml;

    public DFScript(String name, String content) {
        this.name = name;
        this.scriptXml = new DFScriptXml(content);
    }

    public String getName() {
        return name;
    }

    public DFScriptXml getScriptXml() {
        return scriptXml;
    }
}
