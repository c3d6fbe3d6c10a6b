<map version="0.9.0">
<node TEXT="Changelog">
<node TEXT="Version 2" POSITION="right">
<node TEXT="Tags for maps (Pro)"/>
<node TEXT="Saved node styles (Pro)"/>
<node TEXT="Gestures and gesture help"/>
<node TEXT="Cloud sync of maps"/>
</node>
<node TEXT="Version 1" POSITION="left">
<node TEXT="FreeMind, MindJet and XMind files"/>
<node TEXT="Icons, notes and tasks on nodes"/>
<node TEXT="Links between nodes"/>
</node>
</node>
</map>
