#!/bin/sh
# Stops privoxy (the idc_privoxy process) and removes its confdir.
pkill -x idc_privoxy
rm -rf /usr/local/etc/idc_privoxy
