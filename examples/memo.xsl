<xsl>
<rule>
  <root/>
  <scroll background-color="white">
    <children/>
  </scroll>
</rule>
<rule>
  <target-element type="to"/>
  <paragraph font-weight="bold">To: <children/></paragraph>
</rule>
</xsl>
