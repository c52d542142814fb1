/*
 * Plain mutable record for one routing edge from one node number to another, with a way id, an
 * integer weight, and byte-sized flags and routing class; the no-argument constructor sets every
 * field to zero.
 */
package net.evledex.ultinavi.datamodels;

public class JRoutingEdge 
{
	public int		 NodeFrom;			
	public int		 NodeTo;			
	public int		 wayID;
	public int		 Weight;
	public byte flags;
	public byte routingClass; 
	
	public JRoutingEdge()
	{
		this.NodeFrom = 0;			
		this.NodeTo = 0;			
		this.wayID= 0;
		this.Weight = 0;
		this.flags = 0;
		this.routingClass = 0; 
	}
	
	public JRoutingEdge(int NodeFrom,int NodeTo,int wayID,int Weight,byte flags,byte routingClass )
	{
		this.NodeFrom = NodeFrom;			
		this.NodeTo = NodeTo;			
		this.wayID= wayID;
		this.Weight = Weight;
		this.flags = flags;
		this.routingClass = routingClass; 
	}


}
