-- The shop database tables and columns that SqlServerHelper reads and writes (T-SQL).
CREATE TABLE ShopInfo (
    ShopID INT IDENTITY(1,1) PRIMARY KEY,
    ShopName NVARCHAR(100) NULL,
    ShopName2 NVARCHAR(100) NULL,
    CIF NVARCHAR(30) NULL,
    Address NVARCHAR(200) NULL,
    PostCode NVARCHAR(20) NULL,
    City NVARCHAR(60) NULL,
    Province NVARCHAR(60) NULL,
    Phone NVARCHAR(40) NULL,
    Email NVARCHAR(100) NULL,
    FooterQuotation NVARCHAR(1000) NULL,
    Logo VARBINARY(MAX) NULL
);

CREATE TABLE Users (
    UserID INT PRIMARY KEY,
    LoginName NVARCHAR(50) NOT NULL,
    FullName NVARCHAR(100) NULL,
    PasswordHash NVARCHAR(200) NULL,
    IsActive BIT NOT NULL DEFAULT 1
);

CREATE TABLE Zona (
    ZonaID INT PRIMARY KEY,
    ZonaName NVARCHAR(50) NOT NULL,
    PriceLevel INT NULL DEFAULT 1,
    Enabled BIT NOT NULL DEFAULT 1,
    SortOrder INT NULL DEFAULT 0
);

CREATE TABLE DeskTable (
    DeskID INT PRIMARY KEY,
    ZonaID INT NULL,
    ZonaName NVARCHAR(50) NULL,
    DeskNo NVARCHAR(20) NULL,
    Status INT NULL DEFAULT 0,
    CurrentHoldID INT NULL,
    CurrentHoldNo NVARCHAR(30) NULL,
    OpenTime DATETIME NULL,
    UpdateTime DATETIME NULL,
    GuestCount INT NULL DEFAULT 0,
    Enabled BIT NULL DEFAULT 1,
    SortOrder INT NULL DEFAULT 0,
    IsDomicilioTemp BIT NULL DEFAULT 0,
    IsRealtimeTemp BIT NULL DEFAULT 0
);

CREATE TABLE HoldHeader (
    HoldID INT IDENTITY(1,1) PRIMARY KEY,
    HoldNo NVARCHAR(30) NULL,
    StoreID INT NULL,
    UserID INT NULL,
    HoldDateTime DATETIME NULL,
    Subtotal DECIMAL(18,2) NULL DEFAULT 0,
    DiscountRate DECIMAL(9,2) NULL DEFAULT 0,
    DiscountAmount DECIMAL(18,2) NULL DEFAULT 0,
    TaxTotal DECIMAL(18,2) NULL DEFAULT 0,
    GrandTotal DECIMAL(18,2) NULL DEFAULT 0,
    Status INT NULL DEFAULT 0,
    Remark NVARCHAR(200) NULL,
    ClientID INT NULL,
    DeskID INT NULL,
    DeskName NVARCHAR(50) NULL,
    ZonaID INT NULL,
    ZonaName NVARCHAR(50) NULL,
    GuestCount INT NULL DEFAULT 0,
    OpenTime DATETIME NULL,
    LastAddTime DATETIME NULL,
    OrderStatus INT NULL DEFAULT 0
);

CREATE TABLE HoldDetail (
    HoldDetailID INT IDENTITY(1,1) PRIMARY KEY,
    HoldID INT NOT NULL,
    OrderNo INT NULL,
    ProductID INT NULL,
    ProductName NVARCHAR(100) NULL,
    Qty DECIMAL(18,3) NULL DEFAULT 1,
    UnitPrice DECIMAL(18,2) NULL DEFAULT 0,
    DiscountRate DECIMAL(9,2) NULL DEFAULT 0,
    TaxRate DECIMAL(9,2) NULL DEFAULT 0,
    LineSubtotal DECIMAL(18,2) NULL DEFAULT 0,
    LineTax DECIMAL(18,2) NULL DEFAULT 0,
    LineTotal DECIMAL(18,2) NULL DEFAULT 0,
    IsSentToKitchen BIT NULL DEFAULT 0,
    IsPrepared BIT NULL DEFAULT 0,
    ItemRemark NVARCHAR(500) NULL,
    isprint INT NULL DEFAULT 0,
    ordertime DATETIME NULL,
    printer NVARCHAR(50) NULL,
    camarero NVARCHAR(50) NULL,
    ReturnTime DATETIME NULL,
    ReqRate DECIMAL(9,2) NULL DEFAULT 0,
    LineaReq DECIMAL(18,2) NULL DEFAULT 0,
    CostPrice DECIMAL(18,2) NULL DEFAULT 0,
    CondimentText NVARCHAR(500) NULL,
    SplitNo INT NULL,
    IsComboMain BIT NULL DEFAULT 0,
    ComboParentDetailID INT NULL,
    ComboGroupName NVARCHAR(50) NULL,
    ComboExtraPrice DECIMAL(18,2) NULL DEFAULT 0
);

CREATE TABLE HoldSplit (
    HoldID INT NOT NULL,
    SplitNo INT NOT NULL,
    IsPaid BIT NULL DEFAULT 0,
    PRIMARY KEY (HoldID, SplitNo)
);

CREATE TABLE Articuloclase (
    ClaseID INT PRIMARY KEY,
    ClaseName NVARCHAR(50) NOT NULL,
    Activo BIT NULL DEFAULT 1,
    Orden INT NULL
);

CREATE TABLE PrintGroup (
    PrintGroupID INT PRIMARY KEY,
    GroupName NVARCHAR(50) NOT NULL
);

CREATE TABLE PrintGroupPrinter (
    ID INT IDENTITY(1,1) PRIMARY KEY,
    PrintGroupID INT NOT NULL,
    PrinterName NVARCHAR(100) NULL,
    Copies INT NOT NULL DEFAULT 1,
    PaperType INT NOT NULL DEFAULT 80,
    PrintMode INT NOT NULL DEFAULT 1
);

CREATE TABLE Articulo (
    ProductID INT PRIMARY KEY,
    UserCode NVARCHAR(30) NULL,
    ProductName NVARCHAR(100) NOT NULL,
    Name2 NVARCHAR(100) NULL,
    UnitPrice DECIMAL(18,2) NULL DEFAULT 0,
    UnitPrice2 DECIMAL(18,2) NULL DEFAULT 0,
    Tax DECIMAL(9,2) NULL DEFAULT 0,
    CategoryID INT NULL,
    Image VARBINARY(MAX) NULL,
    PrintGroupID INT NULL,
    RequireRemark BIT NULL DEFAULT 0,
    IsCombo BIT NULL DEFAULT 0
);

CREATE TABLE ComboGroup (
    ID INT PRIMARY KEY,
    ComboProductID INT NOT NULL,
    GroupName NVARCHAR(50) NULL,
    MinSelect INT NULL DEFAULT 1,
    MaxSelect INT NULL DEFAULT 1,
    SortNo INT NULL DEFAULT 0,
    Enabled BIT NULL DEFAULT 1
);

CREATE TABLE ComboItem (
    ID INT PRIMARY KEY,
    ComboGroupID INT NOT NULL,
    ProductID INT NOT NULL,
    ExtraPrice DECIMAL(18,2) NULL DEFAULT 0,
    SortNo INT NULL DEFAULT 0,
    Enabled BIT NULL DEFAULT 1
);

CREATE TABLE CondimentCategory (
    CategoryID INT PRIMARY KEY,
    Name NVARCHAR(50) NOT NULL,
    Sort INT NULL DEFAULT 0
);

CREATE TABLE CondimentItem (
    ItemID INT PRIMARY KEY,
    CategoryID INT NOT NULL,
    Name NVARCHAR(50) NOT NULL,
    Amount DECIMAL(18,2) NULL DEFAULT 0,
    Sort INT NULL DEFAULT 0
);

CREATE TABLE Printtask (
    ID INT IDENTITY(1,1) PRIMARY KEY,
    Data NVARCHAR(MAX) NULL,
    CreateTime DATETIME NULL DEFAULT GETDATE()
);
