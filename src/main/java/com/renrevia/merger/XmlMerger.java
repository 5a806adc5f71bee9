package com.renrevia.merger;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class XmlMerger {
	public XmlMerger(String proPatchHome,String warHome, String editionHome){

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		Transformer transFormer = null;
		Document warDoc = null;

		try {
			File warXml= new File(warHome);
			File propatchDir 	 = new File(proPatchHome);
			File enXmlFile 		 = propatchDir.listFiles(new XmlFileFilter("_i18n.xml"))[0];
			File[] xmlLangFiles = null;
			Document[] langDocs = null;
			NodeList[] langTermElements = null;			

			if(propatchDir.exists()){
				//Merge the language file 
				String enName        = enXmlFile.getName();
				String enFileName    = enName.substring(0,enName.indexOf("."));
				xmlLangFiles		 = propatchDir.listFiles(new XmlFileFilter(enFileName+"_"));	
			}	

			System.out.println("[Merge Tool] Begin merge "+ enXmlFile.getName());
			// Do not resolve external entities or load external DTDs
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			warDoc           = documentBuilder.parse(warXml);
			Document enDoc   = documentBuilder.parse(enXmlFile);	                               

			NodeList enTermElements = enDoc.getElementsByTagName("term");
			NodeList warTermElement = warDoc.getElementsByTagName("term");
			Element  root           = warDoc.getDocumentElement();

			//Delete the old term in resource.xml
			for(int i = 0;i< enTermElements.getLength();i++){
				String enTermId = enTermElements.item(i).getAttributes().getNamedItem("id").getNodeValue();
				System.out.println("[Merge Tool] Delete existed id: "+enTermId+" in resource.xml");
				for(int j=0 ;j<warTermElement.getLength();j++){
					if(enTermId.equals(warTermElement.item(j).getAttributes().getNamedItem("id").getNodeValue())){
						
						root.removeChild((Element)warTermElement.item(j));
						break;
					}
				}
			}

			if(xmlLangFiles!=null && xmlLangFiles.length>0 && propatchDir.exists()){

				langDocs = new Document[xmlLangFiles.length];
				langTermElements = new NodeList[xmlLangFiles.length];
				System.out.println("[Merge Tool] Begin merge:");
				for(int i = 0;i< xmlLangFiles.length;i++){
					langDocs[i] = documentBuilder.parse(xmlLangFiles[i]);
					langTermElements[i] = langDocs[i].getElementsByTagName("term");
				}
				//Get the all entry tags from all xmlLangFiles and reorganize these tags in resource.xml and import the new entry tag into elements
				for(int n = 0 ;n<enTermElements.getLength(); n++){                                                                    
					Element selement = warDoc.createElement("term");
					String termId =  enTermElements.item(n).getAttributes().getNamedItem("id").getNodeValue();
					selement.setAttribute("id", termId);
					Node entryElement = enTermElements.item(n).getFirstChild().getNextSibling();
					Element ntElement  = warDoc.createElement("entry");  
					ntElement.setAttribute("lang",entryElement.getAttributes().getNamedItem("lang").getNodeValue());
					Text ntxtElement   = warDoc.createTextNode(entryElement.getFirstChild().getNodeValue());
					ntElement.appendChild(ntxtElement);
					selement.appendChild(ntElement);
					
					for(int i = 0 ; i< langTermElements.length;i++){
						for(int j=0; j<langTermElements[i].getLength();j++){
							if(termId.equals(langTermElements[i].item(j).getAttributes().getNamedItem("id").getNodeValue())){
								entryElement = langTermElements[i].item(j).getFirstChild().getNextSibling();
								ntElement  = warDoc.createElement("entry");  
								ntElement.setAttribute("lang",entryElement.getAttributes().getNamedItem("lang").getNodeValue());
								ntxtElement=  warDoc.createTextNode(entryElement.getFirstChild().getNodeValue());
								ntElement.appendChild(ntxtElement);
								selement.appendChild(ntElement);
							}
						}
					}
					root.appendChild(selement);
				}
			}
			else{
				System.out.println("[Merge Tool] Merge "+ enXmlFile.getName() +" into "+ editionHome );
				for(int j = 0 ; j<enTermElements.getLength(); j++){
					Element selement = warDoc.createElement("term");
					String termId =  enTermElements.item(j).getAttributes().getNamedItem("id").getNodeValue();
					selement.setAttribute("id", termId);
					Node entryElement = enTermElements.item(j).getFirstChild().getNextSibling();
					Element ntElement  = warDoc.createElement("entry");  
					ntElement.setAttribute("lang",entryElement.getAttributes().getNamedItem("lang").getNodeValue());
					Text  ntxtElement = warDoc.createTextNode(entryElement.getFirstChild().getNodeValue());
					ntElement.appendChild(ntxtElement);
					selement.appendChild(ntElement);
					root.appendChild(selement);
				}
			}
			Comment comment = warDoc.createComment("\n\n\n"+"This resource.xml is auto generated by program, " +"please"+"do not edit it. ");
			warDoc.insertBefore(comment, root);

			TransformerFactory tf = TransformerFactory.newInstance();
			transFormer = tf.newTransformer();

			Properties properties = transFormer.getOutputProperties();
			properties.setProperty("indent","yes");
			properties.setProperty("encoding","UTF-8");
			properties.setProperty("method","xml");
			properties.setProperty("omit-xml-declaration","no");

			transFormer.setOutputProperties(properties);
		} 

		catch(Exception e){
			transFormer = null;
			System.err.println("[Merge Tool] Merge failed.");
			e.printStackTrace();
		}

		finally{
			if(transFormer != null)
			try {
				File toFile = new File(editionHome);
				toFile.delete();
				toFile.createNewFile();
				StreamResult streamResult = new StreamResult(toFile);	                           
				DOMSource domSource = new DOMSource( warDoc );	
				transFormer.transform( domSource, streamResult );	  
				System.out.println("[Merge Tool] Merge successful.");
			} catch (Exception e) {
				System.err.println("[Merge Tool] Merge failed.");
				e.printStackTrace();
			}
		}
		System.out.println("[Merge Tool] End");
	}

	public static void main(String[] args){
		if(args.length == 3){
			new XmlMerger(args[0],args[1],args[2]);		
		}
	}
	class XmlFileFilter implements FilenameFilter{
		String filterName;
		public XmlFileFilter(String name){
			this.filterName = name;
		}

		@Override
		public boolean accept(File dir, String name) {
			if(name.endsWith(".xml") && name.indexOf(filterName)!=-1 ){
				return true;
			}
			else{
				return false;
			}
		}
	}
}
