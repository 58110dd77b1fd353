#!/bin/bash
# Starts the CMS server stand-in on a copy of the sample data (stubs/data, copied to
# target/cms-data on the first start and kept), then the applet in javaws on the article given
# (1 when none is). Build first with mvn package.
# Usage: ./run.sh [article id]
set -e
cd "$(dirname "$0")"
[ -d target/cms-data ] || cp -r stubs/data target/cms-data
java -cp target/editor-applet.jar cms.CmsServer 8099 target/cms-data &
trap "kill $!" EXIT
sed -e "s|<jnlp |<jnlp codebase=\"file://$PWD/target/\" |" -e "s|name=\"id\" value=\"1\"|name=\"id\" value=\"${1:-1}\"|" editor.jnlp > target/editor.jnlp
sleep 1
javaws -Xnofork -Xtrustall target/editor.jnlp
