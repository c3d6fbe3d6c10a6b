<map version="0.9.0">
<node TEXT="How to use Evvonor Mind Maps">
<node TEXT="Tap a node to select it" POSITION="right"/>
<node TEXT="Menu at the bottom" POSITION="right">
<node TEXT="EDIT: add a child or sibling, change the text, delete"/>
<node TEXT="TEXT and NODE: colour, size, bold, shape, icons"/>
<node TEXT="COPY: cut, copy, paste, move up and down"/>
</node>
<node TEXT="Drag a node onto another to move it" POSITION="right"/>
<node TEXT="Gestures: tap DRAW and draw a shape" POSITION="left"/>
<node TEXT="Zoom: pinch or use the ZOOM menu" POSITION="left"/>
<node TEXT="Maps are saved when you leave the editor" POSITION="left"/>
<node TEXT="Share a map from the options menu" POSITION="left"/>
</node>
</map>
