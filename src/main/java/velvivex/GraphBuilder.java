/*
 * Reads and writes a prefuse graph as GraphML in one file, and adds nodes built from key/value
 * string rows. The fields stay null until GraphBuider sets the file, an empty graph, the reader
 * and the writer; readDB then replaces graph with the file's contents.
 */
package velvivex;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import prefuse.data.Graph;
import prefuse.data.Node;
import prefuse.data.io.DataIOException;
import prefuse.data.io.GraphMLReader;
import prefuse.data.io.GraphMLWriter;

public class GraphBuilder
{
	public File file;
	public Graph graph;
	public GraphMLReader graphReader;
	public GraphMLWriter graphWriter;
	
	public void GraphBuider(String filepath)
	{
		file = new File(filepath);
		graph = new Graph();
		graphReader = new GraphMLReader();
		graphWriter = new GraphMLWriter();
	}
	
	public Graph getGraph()
	{
		return graph;
	}
	
	/**
	 * Adds one node; for each "date" or "timelast" key, in any case, stores the next element
	 * parsed as a long under that key as written, so {"Date","1200"} sets Date to 1200.
	 */
	public void addToGraph(String[][] node)
	{
		Node aux = graph.addNode();
		for(int i = 0; i < node.length; i++)
		{
			for(int j = 0; j < node[i].length; j++)
			{
				//date
				if(node[i][j].compareToIgnoreCase("date") == 0)
				{
					// A key that ends its row throws on j + 1.
					aux.setLong(node[i][j], Long.parseLong(node[i][j + 1]));
				}
				//timelast
				if(node[i][j].compareToIgnoreCase("timelast") == 0)
				{
					aux.setLong(node[i][j], Long.parseLong(node[i][j + 1]));
				}
			}
		}
	}
	
	public void readDB() throws DataIOException
	{
		try
		{
			graph = graphReader.readGraph(file);
			for (int i = 0; i < graph.getNodeCount();i++)
			{
				System.out.println(graph.getNode(i).getString("address"));
			}
		}
		catch (DataIOException ex)
		{
			// On a read failure the error is logged and handed on; graph keeps its previous value.
			Logger.getLogger(GraphBuilder.class.getName()).log(Level.SEVERE, null, ex);
			throw ex;
		}
	}
	
	public void writeDB(Graph graph) throws DataIOException
	{
		try {
			// Writes the argument graph, not the graph field, to file.
			graphWriter.writeGraph(graph, file);
		} catch (DataIOException ex)
		{
			Logger.getLogger(GraphBuilder.class.getName()).log(Level.SEVERE, null, ex);
			throw ex;
		}
	}
}
