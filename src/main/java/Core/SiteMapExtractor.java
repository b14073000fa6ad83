/*
 * Collects the text of every loc element in a parsed XML document into a list, removing tabs,
 * newlines and spaces from each entry. extractData receives the parsed Document, walks a deep
 * clone of its root depth-first through extractURLs, and replaces the list that getURLs returns.
 */
package Core;

import Utils.XMLHandler;

import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SiteMapExtractor extends XMLHandler{

    LinkedList<String> urls;
    private static final Object synchObject = new Object();

    public SiteMapExtractor(String filePath) throws Exception {
        super(filePath);
    }

    @Override
    protected void extractData(Document doc){
        // The lock is static, so extraction is serialized across all instances, but the urls list
        // is per instance and is recreated on every call.
        synchronized (synchObject){
            urls = new LinkedList<>();
            extractURLs(doc.getDocumentElement().cloneNode(true));
        }
    }

    private void extractURLs(Node node){
        if(node.getNodeName().equals("loc")){
            String url = getTextContent(node, null);
            url = url.replace("\t", "").replace("\n","").replace(" ","");
            urls.add(url);
        }
        NodeList nodeList = node.getChildNodes();
        for ( int i=0; i<nodeList.getLength(); i++){
            Node currentNode = nodeList.item(i);
            if(currentNode.getNodeType()== Node.ELEMENT_NODE){
                extractURLs(currentNode);
            }
        }
    }

    public LinkedList<String> getURLs(){
        return urls;
    }
}
