/* Stand-in for the host application's API: the stored text of a script. */
package com.im.df.api.ddl;

public class DFScriptXml {

    private final String content;

    public DFScriptXml(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
