// Stand-in for the transport's Logger type.
package logging

interface Logger
