// Stand-in for a tracker's listener holder: the state that its controllers get.
package trackers

class ListenerHolder(var state: Any?)
