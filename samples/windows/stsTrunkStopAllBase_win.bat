<pre>@echo off
rem Stops all trunks.
</pre>
call stsPathstsTrunkStopScript
<post>echo All trunks stopped.
</post>
