/*
 * Reads the XML file named by the first argument with a StAX reader and writes two SQL scripts
 * from it: nodeerstellen.sql gets a nodes table definition and a geometry_columns row, and
 * nodefuellen.sql gets one INSERT per node that has at least one tag. While parsing,
 * handleStartElement and handleEndElement share state through static fields, so a node's id,
 * coordinates and tag map stay set until its end element is seen. After parsing,
 * TabellenStrukturNodes turns the collected keys into columns. TabelleFuellenNodes turns the nodes
 * into SQL fragments, which main writes out.
 */
package main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

public class Main {

	/**
	 * Holds each distinct tag key once, in the order first seen. main sorts it, and
	 * TabellenStrukturNodes removes its first entry.
	 */
	static List<String> Spalten;
	static long id;
	static String lon;
	static String lat;
	/**
	 * Tag map of the current node. A new map is created at each node start.
	 */
	static HashMap<String, String> KeyValue;
	static List<Node> NodeList = new ArrayList<>();
	/**
	 * True from a node's start element to its end element. Tags are put into KeyValue only while
	 * it is true.
	 */
	static boolean nodeGefunden;
	static String tabelleerstellennodes = "";
	static String tabellefuellennodes = "";
	/**
	 * SQL fragments that form complete statements only when they are joined in list order.
	 */
	static List<String> StringList = new ArrayList<String>();

	
	
	
	public static void main(String[] args) throws Exception{
		// Current time zur Zeitmessung
				long zstVorher = System.currentTimeMillis();
				Spalten = new ArrayList<>();
				// The reader does not close its stream, so it is closed here, also after a parse error.
				try (FileInputStream eingabe = new FileInputStream(args[0])) {
					XMLStreamReader xmlStreamReader = XMLInputFactory.newInstance()
			                .createXMLStreamReader(eingabe);
			        while(xmlStreamReader.hasNext()){
			            int event = xmlStreamReader.next();
			            switch (event) {
			            case XMLStreamConstants.START_ELEMENT:
			                handleStartElement(xmlStreamReader);
			                break;
			            case XMLStreamConstants.END_ELEMENT:
			                handleEndElement(xmlStreamReader);
			                break;
			            }
			        }
			        xmlStreamReader.close();
				}
				
				// Sorting makes the column order alphabetical, not the order of the input file.
				Collections.sort(Spalten);
				File schreiben = new File("nodeerstellen.sql");
				File schreiben1 = new File("nodefuellen.sql");
				

				if(!schreiben.exists()){
					schreiben.createNewFile();
				}
				else{
					schreiben.delete();
					schreiben.createNewFile();
				}
				if(!schreiben1.exists()){
					schreiben1.createNewFile();
				}
				else{
					schreiben1.delete();
					schreiben1.createNewFile();
				}
				
					
				FileWriter write = new FileWriter(schreiben);
				FileWriter write1 = new FileWriter(schreiben1);
				System.out.println("Knoten ausgelesen und gespeichert!");
				
				TabellenStrukturNodes(Spalten);
				write.write(tabelleerstellennodes);
				// Registers nodes.the_geom as a 2-dimensional POINT column with SRID 4326.
				write.write("INSERT INTO geometry_columns (f_table_catalog, f_table_schema, f_table_name, f_geometry_column, coord_dimension, srid, type) values ('\"', 'public', 'nodes', 'the_geom', '2', '4326', 'POINT');");
				write.flush();
				write.close();
				System.out.println("Struktur erstellt!");

				TabelleFuellenNodes(NodeList);
				int i = 1;
				double prozent=0;
				double prozvorher=0;
	
				
				for(String z :StringList){
					int Anzahl = StringList.size();
					// Fragments collect in tabellefuellennodes and are written once it holds at
					// least 50 characters. The rest is written after the loop.
					if(tabellefuellennodes.length()>=50){
						write1.write(tabellefuellennodes);
						tabellefuellennodes="";
					}
					tabellefuellennodes+= z;
				
					prozvorher = prozent;
					// Uses integer division before widening to double. With i=1 and Anzahl=3,
					// 100/3 gives 33.0. A percentage is printed only when this whole number
					// changes.
					prozent = (i*100)/Anzahl;
					if(prozvorher==prozent){
						
					}
					else{
						System.out.println(prozent+"%");
					}
					i++;
				}
				write1.write(tabellefuellennodes);
				write1.flush();
				write1.close();
				
				long zstNachher = System.currentTimeMillis();
				// Integer division truncates, so 2500 ms prints as 2 sec.
				System.out.println("Zeit benötigt: " + ((zstNachher - zstVorher) / 1000) + " sec");
	}
	
	/**
	 * Wraps the name in double quotes and doubles any quote inside it, so a"b becomes "a""b".
	 */
	private static String quoteIdent(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Doubles single quotes. A null value becomes the text null through String.valueOf.
	 */
	private static String escapeLiteral(Object value) {
		return String.valueOf(value).replace("'", "''");
	}

	private static void handleEndElement(XMLStreamReader xmlStreamReader) {
		if(xmlStreamReader.getName().toString().equals("node")){
			nodeGefunden = false;		
			// Nodes without tags are dropped and get no row.
			if(!KeyValue.isEmpty()){
				NodeList.add(new Node(id, lat, lon, KeyValue));
			}
		}
	}


	private static void handleStartElement(XMLStreamReader xmlStreamReader) {
		//Knoten Spalten Suche
		if(xmlStreamReader.getName().toString().equals("tag")){
			// Keys are collected from every tag element, including tags outside node elements.
			if(!Spalten.contains(xmlStreamReader.getAttributeValue(null, "k").toString()))
			Spalten.add(xmlStreamReader.getAttributeValue(null, "k"));
			if(nodeGefunden){
				KeyValue.put(xmlStreamReader.getAttributeValue(null, "k"), xmlStreamReader.getAttributeValue(null, "v"));
			}
		}
		//Knoten Element Suche
        if(xmlStreamReader.getName().toString().equals("node")){
        	// Throws NumberFormatException if a node id is missing or does not fit in a long.
        	id = Long.parseLong(xmlStreamReader.getAttributeValue(null, "id"));
        	lon = xmlStreamReader.getAttributeValue(null, "lon");
        	lat = xmlStreamReader.getAttributeValue(null, "lat");
        	KeyValue = new HashMap<>();
        	nodeGefunden = true;
        } 		
	}
	
	// Erstellt aus den gesammelten Schlüsseln die Tabellenstruktur (nodes).
		public static void TabellenStrukturNodes(List<String> Spalten) {
			// Only the first column is written without a leading comma. With no keys, the table
			// has just id and the_geom.
			if (Spalten.size() > 0){
				tabelleerstellennodes = "create table nodes (\"id\" bigint, \"the_geom\" geometry, ";
				tabelleerstellennodes += quoteIdent(Spalten.get(0)) + " text";
				// This removes from the caller's list, which main passes as the static Spalten.
				Spalten.remove(0);
				for(String b : Spalten){
					tabelleerstellennodes += ", "+quoteIdent(b) + " text";
				}
				tabelleerstellennodes +="); ALTER TABLE nodes add primary key (id);"; 
			}
			else{
				tabelleerstellennodes = "create table nodes (\"id\" bigint, \"the_geom\" geometry); ALTER TABLE nodes add primary key (id); ";
			}
			
		}

		// Erzeugt die INSERT-Anweisungen für alle Knoten mit Attributen; Apostrophe in Werten werden entfernt.
		public static void TabelleFuellenNodes(List<Node> nodes) {
			int i = 1;
			// Column names and values both iterate the same unchanged map's keySet, so each value
			// lines up with its column.
			for (Node node : nodes) {
					StringList.add("INSERT INTO nodes (id");

					if(!node.getAttribute().isEmpty()){
						for(String n :node.getAttribute().keySet()){
							StringList.add(", "+quoteIdent(n)+" ");
						}
						StringList.add(", the_geom)");
					}
					else{
						StringList.add(", the_geom)");
					}
					
					StringList.add( " values("+node.getId());
					if(!node.getAttribute().isEmpty()){
						for(String n :node.getAttribute().keySet()){
							// Apostrophes are stripped, not escaped, so O'Brien is stored as
							// OBrien. The stripped value is also printed.
							if(!node.getAttribute().get(n).contains("'")){
								StringList.add(", '"+ node.getAttribute().get(n)+ "'");
							}
							else{
								String wert = node.getAttribute().get(n).replaceAll("'", "");
								System.out.println(wert);
								StringList.add(", '"+wert+"'");
							}
						}
						// The EWKT point lists longitude before latitude.
						StringList.add(", GeomfromEWKT('SRID=4326; POINT ("+ escapeLiteral(node.getLon()) + " "+ escapeLiteral(node.getLat()) +")')); ");
					}
					else{
						StringList.add(", GeomfromEWKT('SRID=4326; POINT ("+ escapeLiteral(node.getLon()) + " "+ escapeLiteral(node.getLat()) +")')); ");
					}
				System.out.println(i +" von "+nodes.size());
				i++;
			}		
		}
}
