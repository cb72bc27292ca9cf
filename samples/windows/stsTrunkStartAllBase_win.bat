<pre>@echo off
rem Starts all trunks.
</pre>
call stsPathstsTrunkStartScript
<post>echo All trunks started.
</post>
