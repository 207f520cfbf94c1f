package visualizations;

import javax.swing.JFrame;

import prefuse.Constants;
import prefuse.Display;
import prefuse.Visualization;
import prefuse.action.ActionList;
import prefuse.action.RepaintAction;
import prefuse.action.assignment.ColorAction;
import prefuse.action.layout.CircleLayout;
import prefuse.data.Graph;
import prefuse.render.DefaultRendererFactory;
import prefuse.render.LabelRenderer;
import prefuse.util.ColorLib;
import prefuse.visual.VisualItem;

/**
 * Bubble view: a bubble per device, the image named in its "image"
 * field with its "name" as label, and the edges between them.
 */
public class BubbleView extends JFrame
{
	private Visualization vis = new Visualization();

	public BubbleView()
	{
		super("Cityware - Bubbles");
		LabelRenderer bubble = new LabelRenderer("name", "image");
		bubble.setImagePosition(Constants.TOP);
		vis.setRendererFactory(new DefaultRendererFactory(bubble));

		ActionList draw = new ActionList();
		draw.add(new ColorAction("graph.nodes", VisualItem.TEXTCOLOR, ColorLib.gray(0)));
		draw.add(new ColorAction("graph.edges", VisualItem.STROKECOLOR, ColorLib.gray(150)));
		draw.add(new CircleLayout("graph"));
		draw.add(new RepaintAction());
		vis.putAction("draw", draw);

		Display display = new Display(vis);
		display.setSize(500, 500);
		getContentPane().add(display);
		pack();
	}

	/**
	 * Show a graph of devices
	 * @param graph the devices and their edges
	 */
	public void reloadBubbleView(Graph graph)
	{
		synchronized (vis)
		{
			vis.removeGroup("graph");
			vis.addGraph("graph", graph);
		}
		vis.run("draw");
	}
}
