@echo off
rem Run by a trunk's stop batch after its tasks are ended. %1 is the trunk name.
cd /D stsPath.
echo Trunk %1 stopped.
